package ng.foamdeal.hymncompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun LibraryScreen(
    hymns: List<HymnSummary>, favorites: Set<String>, query: String,
    onQueryChange: (String) -> Unit, filter: String,
    onFilterChange: (String) -> Unit, focusRequest: Int,
    onOpen: (HymnSummary) -> Unit, addToServiceName: String? = null,
    onAddHymn: ((HymnSummary) -> Unit)? = null, categoryLabel: String? = null,
    onCategories: () -> Unit = {}, onClearCategories: () -> Unit = {},
    sectionName: String? = null,
    suggesting: Boolean = false, replacing: Boolean = false,
    onSuggestions: () -> Unit = {}, onBrowseAll: () -> Unit = {},
    addedHymnIds: Set<String> = emptySet(),
    onFocusConsumed: () -> Unit = {},
    onBrowseLibrary: () -> Unit = onBrowseAll,
    onDoneAdding: (() -> Unit)? = null,
    collection: String = "library",
    sortKey: Boolean = false, categoryKey: String = categoryLabel.orEmpty(),
    audioState: AudioLibraryState = AudioLibraryState(),
    onRefreshAudio: () -> Unit = {}) {
    val listState = rememberLazyListState()
    val focus = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    val kb = LocalSoftwareKeyboardController.current
    // Only "scores" and "favorites" narrow the list here. Any other key passes the hymns through
    // unchanged. The result is cached until the hymns, the filter or the favourites change.
    val visibleHymns = remember(hymns, filter, favorites) {
        when (filter) {
            "scores" -> hymns.filter { it.hasNotes }
            "favorites" -> {
                hymns.filter { it.id in favorites }
            }
            else -> hymns
        }
    }
    val savedQuery = rememberSaveable { mutableStateOf(query) }
    val savedFilter = rememberSaveable { mutableStateOf(filter) }
    val savedCategory = rememberSaveable { mutableStateOf(categoryKey) }
    val savedSort = rememberSaveable { mutableStateOf(sortKey) }
    LaunchedEffect(query, filter, categoryKey, sortKey) {
        // The saveable snapshot survives recreation. The first run, and a run after rotation,
        // match the snapshot and return early, so a restored scroll position is kept. Only a real
        // change to the query, filter, category or sort jumps back to the top.
        if (query == savedQuery.value && filter == savedFilter.value && categoryKey == savedCategory.value && sortKey == savedSort.value) return@LaunchedEffect
        // The scroll happens before the snapshot is updated. If the effect is cancelled
        // mid-scroll, the next run still sees a difference and scrolls again.
        listState.scrollToItem(0); savedQuery.value = query; savedFilter.value = filter
        savedCategory.value = categoryKey; savedSort.value = sortKey
    }
    LaunchedEffect(focusRequest) {
        // The effect is keyed on the counter value, so the caller must pass a new value to focus
        // again. A value of zero or less never focuses. onFocusConsumed runs only after focus was
        // requested.
        if (focusRequest > 0) { focus.requestFocus(); kb?.show(); onFocusConsumed() }
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The clear button exists only while there is text. The search key just hides the
            // keyboard, because results already follow onQueryChange as the user types.
            OutlinedTextField(query, onQueryChange, Modifier.fillMaxWidth().focusRequester(focus).semantics { contentDescription = "Search hymns" }, shape = RoundedCornerShape(20.dp), placeholder = { Text("Search hymns") }, leadingIcon = { Text("⌕") }, trailingIcon = if (query.isNotEmpty()) { { IconButton({ onQueryChange("") }, Modifier.semantics { contentDescription = "Clear search" }) { Text("×") } } } else null, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { fm.clearFocus(); kb?.hide() }), singleLine = true)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(categoryLabel != null, onCategories, { Text(categoryLabel ?: "Categories") }, modifier = Modifier.heightIn(min = 48.dp), leadingIcon = { Icon(Icons.Rounded.Category, null) })
                if (categoryLabel != null) InputChip(false, onClearCategories, { Text("Clear") }, modifier = Modifier.heightIn(min = 48.dp), trailingIcon = { Icon(Icons.Rounded.Close, null) })
                // These keys must match the strings tested in visibleHymns, in the audio row and
                // in the empty-state checks.
                val filters = listOf("all" to "All hymns", "audio" to "With audio", "scores" to "With notes", "favorites" to "Favourites")
                filters.forEach { (k,l) -> FilterChip(filter == k, { onFilterChange(k) }, { Text(l) }, modifier = Modifier.heightIn(min = 48.dp)) }
            }
            if (filter == "audio") {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Until a load has finished without one in progress, the recording count is
                    // unknown, so a checking message is shown instead.
                    Text(if (!audioState.loading && audioState.loaded) "${audioState.hymns.size} hymns have recordings" else "Checking available recordings…", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    TextButton(onRefreshAudio, enabled = !audioState.loading) { Text("Refresh") }
                }
                if (audioState.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                audioState.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
            if (addToServiceName != null) {
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The section name, when given, replaces the service name in the
                            // banner.
                            Text("${if (replacing) "Replace hymn" else "Adding hymns"} · ${sectionName ?: addToServiceName}", Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.labelLarge)
                            // Focus and the keyboard are dismissed before done runs, so the
                            // keyboard does not stay open over the next screen.
                            onDoneAdding?.let { done -> TextButton({ fm.clearFocus(); kb?.hide(); done() }) { Text("Done") } }
                        }
                        Text("Tap + to ${if (replacing) "replace" else "add"}. Tap a title to preview.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (sectionName != null) FilterChip(suggesting, onSuggestions, { Text("Suggestions") })
                            // "All hymns" reads as selected only when neither suggestions nor a
                            // category filter are active.
                            FilterChip(!suggesting && categoryLabel == null, onBrowseAll, { Text("All hymns") })
                        }
                    }
                }
            }
            // Counts the hymns after filtering. " found" is appended only while a non-blank query
            // is entered.
            Text("${visibleHymns.size} ${if (visibleHymns.size == 1) "hymn" else "hymns"}${if (query.isNotBlank()) " found" else ""}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 2.dp))
        }
        // The spinner shows only while the audio list is still unknown. Once it has loaded, an
        // empty result falls through to the empty-state message.
        if (visibleHymns.isEmpty() && filter == "audio" && (audioState.loading || !audioState.loaded)) {
            Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) { CircularProgressIndicator() }
        } else if (visibleHymns.isEmpty()) {
            // The favourites prompt requires no query and no category. A search that finds nothing
            // among the favourites shows "No matching hymns" instead.
            val favoritesEmpty = (filter == "favorites" || collection == "favorites") && favorites.isEmpty() && query.isBlank() && categoryLabel == null
            val recentEmpty = collection == "recent" && query.isBlank() && filter == "all" && categoryLabel == null
            val empty = if (favoritesEmpty) "Your favourites belong here" else if (recentEmpty) "Pick up where you left off" else "No matching hymns"
            val message = if (favoritesEmpty) "Save a hymn with the heart button while reading, then return to it here." else if (recentEmpty) "Open a hymn and it will appear here, ready to continue." else if (filter == "audio") "Recordings are added in batches. Refresh to check again, or browse all hymns for lyrics and notes." else if (categoryLabel != null) "Try fewer categories or clear the search to see more hymns." else "Try a hymn number, a shorter title or a few words you remember."
            EmptyState(if (favoritesEmpty) AppIcon.Heart else if (recentEmpty) AppIcon.Clock else AppIcon.Search, empty, message, "Browse all hymns", onBrowseLibrary)
        } else LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 16.dp)) {
            // Keys are hymn ids, so ids must be unique within the list, because LazyColumn rejects
            // duplicate keys. Keying by id also keeps item state attached to the right hymn when
            // filtering reorders the list.
            items(visibleHymns, key = { it.id }) { h ->
                ListItem(headlineContent = { Text(if (h.number == null) h.name else "${h.number}. ${h.name}", maxLines = 1, overflow = TextOverflow.Ellipsis) }, supportingContent = { Text(if (h.first.isBlank()) "No first line available" else h.first, maxLines = 1, overflow = TextOverflow.Ellipsis) }, trailingContent = { Row(verticalAlignment = Alignment.CenterVertically) { if (h.id in favorites) FavoriteMark(); if (h.number != null && h in audioState.hymns) Icon(Icons.Rounded.Audiotrack, "Audio available", Modifier.size(20.dp)); if (h.hasNotes) Icon(Icons.Rounded.MusicNote, "Sheet music available", Modifier.size(20.dp)); if (h.id in addedHymnIds) Icon(Icons.Rounded.CheckCircle, "Added", Modifier.size(22.dp), tint = HymnColors.success); onAddHymn?.let { add -> IconButton({ add(h) }) { Text("+") } } } }, modifier = Modifier.semantics(true) { contentDescription = listOfNotNull("Open", h.number?.let { "hymn $it"}, h.name, if (h.id in favorites) "favourite" else null, if (h.id in addedHymnIds) "added" else null).joinToString(", ") }.clickable { kb?.hide(); fm.clearFocus(); onOpen(h) })
                HorizontalDivider()
            }
        }
    }
}

@Composable private fun FavoriteMark() = Icon(Icons.Rounded.Favorite, "Favourite", Modifier.size(20.dp), tint = Color(0xFFC62828))

@Composable
private fun HymnDetail(
    hymn: Hymn?,
    success: Boolean?,
    notice: String?,
    favorite: Boolean,
    onFavorite: () -> Unit,
    serviceName: String?,
    onAddToService: () -> Unit,
    serviceAdded: Boolean,
    nextSuggestion: HymnSummary?,
    onNext: (HymnSummary) -> Unit,
    onBack: () -> Unit,
    contextLabel: String? = null,
    onReplace: ((HymnSummary) -> Unit)? = null,
    settings: AppSettings = AppSettings(),
    onSettings: (AppSettings) -> Unit = {},
    audio: RussianAudioMachine? = null,
) {
    LaunchedEffect(hymn?.id) {
        // Keyed on the id, so warming runs once per hymn opened, and closing the hymn stops
        // playback. The number is looked up in its string form, and warming is skipped when there
        // is no audio machine.
        if (hymn == null) audio?.stop() else if ("" + hymn.number in RussianHymnVoices.knownAudio) RussianHymnVoices.warm(audio?.context ?: return@LaunchedEffect, hymn.number, settings)
    }
    var showTransliteration by remember { mutableStateOf(false) }
    var showStage by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    // Every path that opens or closes the stage resets zoom to 1, so each viewing starts unzoomed.
    var zoom by remember { mutableStateOf(1f) }
    val shareText = copyText(hymn)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("Back to library") }
            Spacer(Modifier.weight(1f))
            Text(hymn?.let { if (it.number == null) it.name else "${it.number}. ${it.name}" }.orEmpty(), modifier = Modifier.semantics { heading() })
            Spacer(Modifier.weight(1f))
            HymnPrimaryActions(favorite, onFavorite, hymn, showTransliteration, { showTransliteration = !showTransliteration }, shareText, serviceName, onAddToService, serviceAdded)
        }
        if (serviceName != null) {
            Card { Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Want to sing the next hymn? Add it to $serviceName.", Modifier.weight(1f)); Button(onAddToService) { Text(if (serviceAdded) "Added" else "Add") }
            } }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            contextLabel?.let { InputChip(false, {}, { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis) }, modifier = Modifier.weight(1f)) }
            FilledTonalButton(enabled = onReplace == null, onClick = { nextSuggestion?.let { onReplace?.invoke(it) } }) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Rounded.SwapHoriz, null); Spacer(Modifier.width(8.dp)); Text(if (contextLabel == null) "Choose for another part" else "Suggest replacement") } }
            Button({ nextSuggestion?.let(onNext) }, enabled = nextSuggestion != null) { Row(verticalAlignment = Alignment.CenterVertically) { Text(contextLabel?.let { "Keep $it and suggest next" } ?: "Suggest next"); Spacer(Modifier.width(4.dp)); Icon(Icons.Rounded.ChevronRight, null) } }
        }
        if (success == true) Text("The saved hymn was not bundled with this release, so the bundled Bible Gateway version is shown.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        notice?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        when {
            success == null -> { CircularProgressIndicator(); Text("Preparing sing-ready text…") }
            success == false -> { Text("This hymn's lyrics are not bundled yet.", textAlign = TextAlign.Center); Button({ showStage = false; zoom = 1f }) { Text("Try again") } }
            hymn != null -> {
                Card { Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    RussianAudioControls(hymn, settings, onSettings, audio)
                    HymnAudioPlayer(hymn, settings, onSettings, audio)
                    if (hymn.notes.isNotEmpty()) { TextButton({ showStage = true; zoom = 1f }) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Rounded.MusicNote, null); Spacer(Modifier.width(8.dp)); Text("Sheet music") } } }
                    Text("Sing-ready view", style = MaterialTheme.typography.titleSmall)
                    // Groups stanzas by refrain. Entry i takes every stanza whose index mod n
                    // equals (n - i) mod n, where n is the refrain count, then appends r.last.
                    // With n = 3, entry 0 takes stanzas 0, 3, 6, entry 1 takes 2, 5 and entry 2
                    // takes 1, 4. With no refrains the map body never runs, so the modulo never
                    // divides by zero.
                    val display = hymn.refrains.mapIndexed { i, r -> hymn.stanzas.withIndex().filter { it.index % hymn.refrains.size == (hymn.refrains.size-i)%hymn.refrains.size }.map { it.value } + r.last }
                    // An empty result means the hymn has no refrains, so the stanzas are shown as
                    // stored.
                    val stanzas = if (display.isEmpty()) hymn.stanzas else display
                    // When the grouped view is used there are exactly as many entries as refrains,
                    // so every entry gets a "Chorus" label. In the fallback view the refrain list
                    // is empty, so none does. The index i is passed to speakRef to pick the
                    // refrain, and the tap does nothing while there is no audio context.
                    stanzas.forEachIndexed { i, s -> Column(verticalArrangement = Arrangement.spacedBy(3.dp)) { if (i in hymn.refrains.indices) Text("Chorus", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, modifier = Modifier.heightIn(min = 40.dp, max = 48.dp).defaultMinSize(minWidth = 48.dp).clip(RoundedCornerShape(8.dp)).clickable { RussianHymnVoices.speakRef(audio?.context ?: return@clickable, hymn, i, settings) }.padding(vertical = 10.dp).semantics { contentDescription = "Play chorus"; role = Role.Button }); s.forEach { l -> if (showTransliteration) {Text(ruTranslit(l), style = MaterialTheme.typography.bodyMedium); Text(l, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)} else Text(l, style = MaterialTheme.typography.bodyLarge) } } }
                } }
                // A missing or blank reference returns from the Column content, so the scripture
                // card is left out entirely.
                val ref = hymn.tScripture?.takeIf { it.isNotBlank() } ?: return@Column
                // Starts as null, which is shown as "Preparing scripture…". The text is reloaded
                // whenever the reference changes.
                var show by remember { mutableStateOf(false) }; val text by produceState<String?>(null, ref) { value = BibliaScriptureBundle.text(ref) }
                Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) {
                    Text("Scripture", style = MaterialTheme.typography.titleMedium); Text(ref, style = MaterialTheme.typography.bodySmall)
                    // The button is disabled whenever scriptureLabel gives no label for the
                    // current text and toggle state.
                    TextButton({ show = !show }, enabled = scriptureLabel(text, show) != null) { Text(scriptureLabel(text, show).orEmpty()) }
                    // A text starting with "No bundled " (in any case) is treated as a status
                    // message and shown centred, without the Bible heading.
                    if (show) text?.takeIf { !it.startsWith("No bundled ", true) }?.let { Text("World English Bible", style = MaterialTheme.typography.titleSmall); Text(it, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.semantics { contentDescription = "Russian scripture text $it" }) } ?: Text(text ?: "Preparing scripture…", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                } }
            }
        }
    }
    // A tap toggles between 1 and 1.8. Anything above 1.05 counts as zoomed, so a slight pinch
    // followed by a tap returns to 1. Pinching multiplies the zoom and clamps it to 1–4, e.g. 3 ×
    // 2 = 6 becomes 4.
    if (showStage && hymn != null) Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectTapGestures { zoom = if (zoom > 1.05f) 1f else 1.8f } }.transformable(rememberTransformableState { z,_,_ -> zoom = (zoom*z).coerceIn(1f,4f) }).semantics { contentDescription = "Full-screen hymn music. Pinch to zoom, tap to close"; heading() }.systemBarsPadding()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { TextButton({ showStage = false; zoom = 1f }) { Text("Done") }; Spacer(Modifier.weight(1f)); Text(if (hymn.number == null) hymn.name else "${hymn.number}. ${hymn.name}", color = Color.White) }
            // The notation width scales with zoom: 620 dp at 1, 1116 dp at 1.8 and 2480 dp at 4.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) { hymn.notes.forEach { NotationSketch(it, 620.dp * zoom, Modifier.padding(12.dp)) } }
        }
    }
}
