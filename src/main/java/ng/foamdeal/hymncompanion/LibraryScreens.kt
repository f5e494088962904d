/*
 * Lays out the home and library screens. HomeScreen pairs each recent entry with its hymn by id,
 * then hands those pairs, the hymn list, the score state and the callbacks to homeScreenContent
 * below a greeting header in one lazy list. LibraryScreen narrows the hymns by the selected filter
 * key and compares query, filter, category and sort against saveable copies, so it jumps to the
 * top of the list only when one of them really changes. It shows a search field, filter chips, an
 * optional audio status row and an optional add-to-service banner, followed by a spinner, an empty
 * state or the hymn rows. Small helpers at the end read and write state values and turn a service
 * click into an id.
 */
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Builds the lookup of hymns by id and the list of recent hymns paired with their summaries,
// then lays out the home list.
@Composable
fun HomeScreen(
    hymns: List<HymnSummary>,
    personal: PersonalSnapshot,
    onSearch: () -> Unit,
    onOpen: (HymnSummary) -> Unit,
    onBrowse: () -> Unit,
    onFavorites: () -> Unit,
    onRecents: () -> Unit,
    onServices: () -> Unit,
    onService: (String) -> Unit,
    onContent: () -> Unit,
    onCategories: () -> Unit,
    onCreateService: () -> Unit,
) {
    // Lookup from id to hymn, rebuilt only when the hymns argument changes. If two hymns share an
    // id, associateBy keeps the later one.
    val byId = remember(hymns) { hymns.associateBy { it.id } }
    val recents = personal.recents
    // Recents whose hymn is no longer in the library are dropped.
    val recentPairs = remember(recents, byId) {
        // The order of recents is kept. For example, recents for ids a, x and b, with x missing
        // from the library, give the pairs (a, A) and (b, B).
        recents.mapNotNull { recent -> byId[recent.hymnId]?.let { recent to it } }
    }
    // Passed on as a State object rather than its value, so the value is read later, inside the
    // composables that call homeScreenState.
    val scoreState = ScoreContent.state.collectAsState()

    // The header is the first item. homeScreenContent adds every later item into this same
    // LazyColumn scope.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Good day",
                    fontSize = 13.sp,
                    color = InkMuted,
                    style = TextStyle(textAlign = TextAlign.Center, fontFamily = gloriaFontFamily),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "What shall we sing?",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = Ink,
                    style = headingTextStyle().copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // The arguments are positional, so their order must match homeScreenContent's parameter
        // list. The service click lambda turns the ServiceList it receives into the id that
        // onService expects.
        homeScreenContent(
            recentPairs, hymns, onSearch, onOpen, onBrowse, personal, onFavorites, onRecents, onServices,
            onCreateService, { homeScreenItemClick(onService, it) }, onContent, scoreState,
        )
    }
}

/**
 * Forwards only the id of the clicked ServiceList to an id-based callback.
 */
private fun homeScreenItemClick(onOpen: (String) -> Unit, list: ServiceList) = onOpen(list.id)

// Home screen entry pointing to the offline hymnbook, with the saved music page count.
@Composable
internal fun LazyItemScope.offlineHymnbookItem(onClick: () -> Unit, state: State<ScoreContentState>) {
    // The whole card is one clickable Surface, so a tap anywhere in the row calls onClick.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.65f),
    ) {
        Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
            HymnIcon(AppIcon.Download, Modifier.size(22.dp), MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Your offline hymnbook", style = MaterialTheme.typography.labelLarge)
                // The saved count is read through homeScreenState on each use. A count of 3 gives
                // "Lyrics ready · 3 music pages saved", and 0 or less gives the add-sheet-music
                // prompt.
                Text(
                    if (homeScreenState(state).downloadedCount > 0) {
                        "Lyrics ready · ${homeScreenState(state).downloadedCount} music pages saved"
                    } else {
                        "Lyrics ready · Add sheet music when you need it"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HymnIcon(AppIcon.ChevronRight, Modifier.size(16.dp))
        }
    }
}

@Composable
internal fun HomeQuickCard(title: String, subtitle: String, icon: AppIcon, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // heightIn sets only a minimum. Cards with short text still reach 148dp, and longer titles
        // or subtitles grow the card beyond it.
        Column(
            Modifier.heightIn(min = 148.dp).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            HymnIcon(icon, Modifier.size(23.dp), MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(2.dp))
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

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
    // Recomputed when hymns, filter or favorites change. "scores" keeps hymns with hasNotes and
    // "favorites" keeps hymns whose id is in the favorites set. Any other key, including "all" and
    // "audio", leaves the list as passed in.
    val visibleHymns = remember(hymns, filter, favorites) {
        when (filter) {
            "scores" -> hymns.filter { it.hasNotes }
            "favorites" -> {
                hymns.filter { it.id in favorites }
            }
            else -> hymns
        }
    }
    // These four saveable values hold the last query, filter, category and sort that the scroll
    // position was reset for. They survive recreation of the screen.
    val savedQuery = rememberSaveable { mutableStateOf(query) }
    val savedFilter = rememberSaveable { mutableStateOf(filter) }
    val savedCategory = rememberSaveable { mutableStateOf(categoryKey) }
    val savedSort = rememberSaveable { mutableStateOf(sortKey) }
    // On first composition, and after the screen is restored, the saved values equal the incoming
    // ones, so the early return keeps the current scroll position. When the filter goes from "all"
    // to "favorites", the values differ, so the list jumps to item 0 and the new values are
    // stored.
    LaunchedEffect(query, filter, categoryKey, sortKey) {
        if (query == savedQuery.value && filter == savedFilter.value && categoryKey == savedCategory.value && sortKey == savedSort.value) return@LaunchedEffect
        listState.scrollToItem(0); savedQuery.value = query; savedFilter.value = filter
        savedCategory.value = categoryKey; savedSort.value = sortKey
    }
    // focusRequest acts as a trigger. A positive value focuses the search field and shows the
    // keyboard, then onFocusConsumed tells the caller the request is handled. Zero or a negative
    // value does nothing. kb may be null, in which case only focus moves.
    LaunchedEffect(focusRequest) {
        if (focusRequest > 0) { focus.requestFocus(); kb?.show(); onFocusConsumed() }
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The clear button appears only while the query is non-empty. The Search key on the
            // keyboard only clears focus and hides the keyboard; the query itself is left
            // unchanged.
            OutlinedTextField(query, onQueryChange, Modifier.fillMaxWidth().focusRequester(focus).semantics { contentDescription = "Search hymns" }, shape = RoundedCornerShape(20.dp), placeholder = { Text("Search hymns") }, leadingIcon = { Text("⌕") }, trailingIcon = if (query.isNotEmpty()) { { IconButton({ onQueryChange("") }, Modifier.semantics { contentDescription = "Clear search" }) { Text("×") } } } else null, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { fm.clearFocus(); kb?.hide() }), singleLine = true)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The category chip shows as selected, with the label as its text, whenever
                // categoryLabel is non-null. Only then is the Clear chip shown next to it.
                FilterChip(categoryLabel != null, onCategories, { Text(categoryLabel ?: "Categories") }, modifier = Modifier.heightIn(min = 48.dp), leadingIcon = { Icon(Icons.Rounded.Category, null) })
                if (categoryLabel != null) InputChip(false, onClearCategories, { Text("Clear") }, modifier = Modifier.heightIn(min = 48.dp), trailingIcon = { Icon(Icons.Rounded.Close, null) })
                // These keys must match the strings tested in visibleHymns, in the audio section
                // and in the empty-state checks below.
                val filters = listOf("all" to "All hymns", "audio" to "With audio", "scores" to "With notes", "favorites" to "Favourites")
                filters.forEach { (k,l) -> FilterChip(filter == k, { onFilterChange(k) }, { Text(l) }, modifier = Modifier.heightIn(min = 48.dp)) }
            }
            if (filter == "audio") {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The count appears only once loading has finished and loaded is true.
                    // Otherwise the checking message is shown.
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
                            // The section name takes priority over the service name in the banner
                            // title. Long titles are cut to two lines with an ellipsis.
                            Text("${if (replacing) "Replace hymn" else "Adding hymns"} · ${sectionName ?: addToServiceName}", Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.labelLarge)
                            // The Done button appears only when onDoneAdding is given. It hides
                            // the keyboard before calling it.
                            onDoneAdding?.let { done -> TextButton({ fm.clearFocus(); kb?.hide(); done() }) { Text("Done") } }
                        }
                        Text("Tap + to ${if (replacing) "replace" else "add"}. Tap a title to preview.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (sectionName != null) FilterChip(suggesting, onSuggestions, { Text("Suggestions") })
                            // All hymns shows as selected only when the screen is neither
                            // suggesting nor filtered by a category.
                            FilterChip(!suggesting && categoryLabel == null, onBrowseAll, { Text("All hymns") })
                        }
                    }
                }
            }
            // A count of 1 reads "1 hymn". A count of 4 with a non-blank query reads "4 hymns
            // found".
            Text("${visibleHymns.size} ${if (visibleHymns.size == 1) "hymn" else "hymns"}${if (query.isNotBlank()) " found" else ""}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 2.dp))
        }
        // A spinner replaces the empty state only under the audio filter, while recordings are
        // loading or have not loaded yet. Once they have loaded, an empty result falls through to
        // the empty-state branch.
        if (visibleHymns.isEmpty() && filter == "audio" && (audioState.loading || !audioState.loaded)) {
            Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) { CircularProgressIndicator() }
        } else if (visibleHymns.isEmpty()) {
            // This needs an empty favourites set with no query and no category. With saved
            // favourites but a query that matches none of them, the generic "No matching hymns"
            // text is shown instead.
            val favoritesEmpty = (filter == "favorites" || collection == "favorites") && favorites.isEmpty() && query.isBlank() && categoryLabel == null
            val recentEmpty = collection == "recent" && query.isBlank() && filter == "all" && categoryLabel == null
            val empty = if (favoritesEmpty) "Your favourites belong here" else if (recentEmpty) "Pick up where you left off" else "No matching hymns"
            // Checked in priority order: favourites, then recent, then the audio filter, then an
            // active category. The last text is the fallback.
            val message = if (favoritesEmpty) "Save a hymn with the heart button while reading, then return to it here." else if (recentEmpty) "Open a hymn and it will appear here, ready to continue." else if (filter == "audio") "Recordings are added in batches. Refresh to check again, or browse all hymns for lyrics and notes." else if (categoryLabel != null) "Try fewer categories or clear the search to see more hymns." else "Try a hymn number, a shorter title or a few words you remember."
            EmptyState(if (favoritesEmpty) AppIcon.Heart else if (recentEmpty) AppIcon.Clock else AppIcon.Search, empty, message, "Browse all hymns", onBrowseLibrary)
        } else LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 16.dp)) {
            // The number of rows is visibleHymns.size. Each row's key comes from the hymn id
            // through the lambda passed to LibraryItemKey.
            items(visibleHymns.size, LibraryItemKey({ it.id }, visibleHymns), LibraryItemContentType(LibraryItemsNullContentType, visibleHymns)) {
                LibraryItemContent(visibleHymns, favorites, addedHymnIds, audioState, onAddHymn, fm, kb, onOpen).Content(this, it)
            }
        }
    }
}

/**
 * The tint is a fixed red, so it does not follow the theme colour scheme.
 */
@Composable private fun FavoriteMark() = Icon(Icons.Rounded.Favorite, "Favourite", Modifier.size(20.dp), tint = Color(0xFFC62828))

// Small state readers and writers, plus wrappers that forward to the screen composables.
private fun readStateText(state: MutableState<String>): String = state.value
/**
 * Each of these writers just assigns the value, which makes Compose recompose any reader of that
 * state.
 */
private fun writeStateText(state: MutableState<String>, value: String) { state.value = value }
private fun readStateText2(state: MutableState<String>): String = state.value
private fun writeStateText2(state: MutableState<String>, value: String) { state.value = value }
private fun readStateText3(state: MutableState<String>): String = state.value
private fun writeStateText3(state: MutableState<String>, value: String) { state.value = value }
private fun readStateFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeStateFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Returns the current score content state. Calling it inside a composable subscribes that
 * composable to later changes of the state.
 */
internal fun homeScreenState(state: State<ScoreContentState>): ScoreContentState = state.value
