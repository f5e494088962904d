/*
 * Shows one hymn for reading. ReaderRoute loads the selected hymn in the background and shows a
 * spinner or an error until it arrives, then hands it to HymnReader keyed by the hymn id.
 * HymnReader keeps one page index as the shared reading position: the lyrics list or the landscape
 * score pager writes it as the reader scrolls, page taps write it through pageClickAction, and
 * effects save it together with the Lyrics/Notes choice. Portrait shows a top bar, view chips, the
 * page list and page and hymn navigation; landscape hides the system bars, and in notes view a
 * pager over flattened score entries replaces the list. Sheets, menus and dialogs are driven by
 * boolean or path states and are composed after the main column.
 */
package ng.foamdeal.hymncompanion

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.ViewTreeObserver
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Consecutive pages of one section, as the page list groups them. */
internal data class SectionPagePlan(val section: String, val pages: List<Int>)

/** Opens the enlarged viewer on one score page. */
internal class ZoomScoreAction(private val path: String, private val zoomScore: MutableState<String?>) : () -> Unit {
    /**
     * Setting the path makes HymnReader compose ScoreViewer for it until the viewer's dismiss
     * callback sets the state back to null.
     */
    override fun invoke() {
        zoomScore.value = path
    }
}

/** The "Text under review" button: explains why the page is marked. */
internal class TextReviewAction(private val showReview: MutableState<Boolean>) : () -> Unit {
    /**
     * Sets the shared flag that HymnReader watches to show the "Under review" dialog; the dialog's
     * dismiss and Done both reset it.
     */
    override fun invoke() {
        showReview.value = true
    }
}

/** The "Reconstructed score · review" button: explains why the score is marked. */
internal class ScoreReviewAction(private val showReview: MutableState<Boolean>) : () -> Unit {
    /**
     * Writes the same flag as TextReviewAction, so both marks open the same dialog with one
     * explanation text.
     */
    override fun invoke() {
        showReview.value = true
    }
}

/**
 * Passes the receiving RowScope on to reconstructedReviewLabel, so the label is laid out inside
 * the caller's row.
 */
@Composable
internal fun RowScope.ScoreReviewLabel() = reconstructedReviewLabel(this)

/**
 * Passes the receiving RowScope on to textUnderReviewLabel, as ScoreReviewLabel does for its
 * label.
 */
@Composable
internal fun RowScope.TextReviewLabel() = textUnderReviewLabel(this)

/** Stands where a page has no lyrics or no sheet music. */
@Composable
internal fun ReaderMissingPage(slide: Int) {
    // slide is the page's own slide number from the hymn data, not its list position; the
    // landscape pager passes ReaderScorePage.slide here.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            "Page $slide isn’t available yet",
            modifier = Modifier.padding(20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Goes to one page: closes the page list and any enlarged score, remembers the page, fetches the
 * page's sheet music first in the notes view, and scrolls the list (or, in landscape notes, the
 * score pager) to it.
 */
internal fun pageClickAction(
    index: Int,
    context: Context,
    hymn: Hymn?,
    coroutineScope: CoroutineScope,
    showPages: MutableState<Boolean>,
    zoomedScore: MutableState<String?>,
    savedPage: MutableIntState,
    notes: MutableState<Boolean>,
    immersive: Boolean,
    pagerState: PagerState,
    scorePages: List<ReaderScorePage>,
    listState: LazyListState,
) {
    // The page is written before the scroll is launched, and this order matters at the end of the
    // list. For example, with 10 pages where the list can bring page 7 at most to the top, tapping
    // page 9 leaves firstVisibleItemIndex at 7. The follower in HymnReader then keeps 9 only
    // because 9 is already current and the list cannot scroll further.
    showPages.value = false
    zoomedScore.value = null
    savedPage.intValue = index
    // In the lyrics view nothing is fetched here; switching to Notes later starts the fetch from
    // HymnReader's own effect instead.
    if (notes.value && hymn != null) ScoreContent.startEnsureHymn(context, hymn, firstPage = index)
    coroutineScope.launch {
        // The pager counts score entries, not hymn pages, so the page index is mapped to its first
        // score entry. coerceAtLeast(0) turns a failed lookup (-1) into the first pager page.
        if (immersive && notes.value) {
            pagerState.scrollToPage(scorePages.indexOfFirst { it.hymnPage == index }.coerceAtLeast(0))
        } else {
            // The previous and next buttons are disabled at the ends, so through them this only
            // receives indices within 0..lastIndex.
            listState.scrollToItem(index)
        }
    }
}

internal fun pageSemantics(semantics: SemanticsPropertyReceiver, index: Int, currentPage: Int) {
    // Marks the row as selected for accessibility services when it is the page being read.
    semantics.selected = index == currentPage
}

@Composable
internal fun PageHeadline(page: HymnPage) {
    // A page without lines falls back to its slide number, and a single ellipsized line keeps
    // every row one line high.
    Text(page.lines.firstOrNull() ?: "Page ${page.slide}", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun PageSupporting(index: Int, page: HymnPage) {
    // Shows the 1-based position in the hymn, which can differ from the slide number used in the
    // headline.
    Text(if (page.scores.isEmpty()) "Page ${index + 1}" else "Page ${index + 1} · sheet music")
}

@Composable
internal fun CurrentPageIcon() = checkIcon()

@Composable
fun ReaderRoute(nav: HymnNav, ready: ReadyLibrary) {
    // Reading the id from state recomposes this route whenever another hymn is selected.
    val hymnId = nav.selectedHymn.value
    // Keyed on hymnId, so choosing another hymn clears the previous hymn's error message.
    var failure by remember(hymnId) { mutableStateOf<String?>(null) }
    // produceState restarts its producer when hymnId changes; with a null id nothing starts, so
    // the route shows "No hymn is selected.".
    val loaded by produceState<Hymn?>(null, hymnId) {
        if (hymnId != null) {
            try {
                loadHymnIntoState(ready, nav.selectedHymn)
            } catch (error: Exception) {
                // Only the message is kept; an exception without one gets the fallback text.
                failure = error.message ?: "This hymn could not be opened."
            }
        }
    }
    // The produced value outlives a change of hymn until the new one is read.
    val hymn = loaded?.takeIf { it.summary.id == hymnId }
    // Until a hymn with the selected id is loaded, one of three states shows: a spinner while
    // loading, the error once loading has failed, or the no-selection text when no id is set.
    if (hymn == null) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner needs both an id and no error; the other two states both offer a way
            // back to the library.
            if (failure == null && hymnId != null) {
                CircularProgressIndicator()
            } else {
                // failure is shown first, so an error hides the no-selection text.
                Text(failure ?: "No hymn is selected.", style = MaterialTheme.typography.bodyLarge)
                TextButton(onClick = { nav.navigate("library") }, content = backToLibraryLabel)
            }
        }
        return
    }
    // key on the id discards everything HymnReader remembers (page, menus, list and pager state)
    // when a different hymn opens, so its unkeyed remember blocks start fresh for each hymn.
    key(hymn.summary.id) { HymnReader(nav, ready, hymn) }
}

@Composable
private fun HymnReader(nav: HymnNav, ready: ReadyLibrary, hymn: Hymn) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Landscape is treated as immersive: the system bars are hidden, the top and bottom rows are
    // left out, and notes show as a pager.
    val immersive = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The "reader" preferences are opened once for this reader and shared by the settings reads
    // below and the tool sliders.
    val preferences = remember { context.getSharedPreferences("reader", Context.MODE_PRIVATE) }
    // Same keys, defaults and ranges as the reading settings.
    val fontSize = remember { mutableFloatStateOf(preferences.getFloat("font_size", 24f).coerceIn(18f, 38f)) }
    // As with fontSize, stored values are clamped to the slider range, so a stored 2.0 reads as
    // 1.9 and a stored 12 text size reads as 18.
    val lineSpacing = remember { mutableFloatStateOf(preferences.getFloat("line_spacing", 1.48f).coerceIn(1.15f, 1.9f)) }
    var serif by remember { mutableStateOf(preferences.getBoolean("reader_serif", true)) }
    // Read once when the reader opens; this value decides whether the screen-on effect below runs.
    val keepAwake = remember { preferences.getBoolean("reader_keep_awake", true) }

    val pages = hymn.pages
    // The page and view saved the last time this hymn was read.
    val saved = remember { ready.personal.state.value.recents.firstOrNull { it.hymnId == hymn.summary.id } }
    // The saved page is clamped to the hymn's pages: a saved page 7 on a 5-page hymn opens page 4.
    // maxOf keeps the range 0..0 for a hymn with no pages, whose lastIndex is -1.
    val page = remember { mutableIntStateOf((saved?.page ?: 0).coerceIn(0, maxOf(0, pages.lastIndex))) }
    // With no recent entry for this hymn, the reader opens in the lyrics view.
    val notes = remember { mutableStateOf(saved?.notesView ?: false) }
    val showReview = remember { mutableStateOf(false) }
    val showPages = remember { mutableStateOf(false) }
    // null means no enlarged score is open.
    val zoomedScore = remember { mutableStateOf<String?>(null) }
    var showTools by remember { mutableStateOf(false) }
    var shareMenu by remember { mutableStateOf(false) }
    var moreMenu by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }
    var localAudio by remember { mutableStateOf(false) }
    var streaming by remember { mutableStateOf(false) }

    // One entry per score path, and one without a path for a page that has no score.
    val scorePages = remember {
        // For example, pages [0 with two scores, 1 with none, 2 with one] give entries (0,a),
        // (0,b), (1,null), (2,c), so pager index 3 maps back to hymn page 2 and page 1 shows the
        // missing-page placeholder.
        pages.flatMapIndexed { index, hymnPage ->
            if (hymnPage.scores.isEmpty()) listOf(ReaderScorePage(index, null, hymnPage.slide))
            else hymnPage.scores.map { ReaderScorePage(index, it, hymnPage.slide) }
        }
    }
    val sectionPlans = remember {
        // Only consecutive pages are merged, so a section that comes back later starts a new plan.
        // Sections [V1, V1, Chorus, V2, Chorus] give V1:[0,1], Chorus:[2], V2:[3], Chorus:[4].
        pages.indices.fold(mutableListOf<SectionPagePlan>()) { plans, index ->
            val last = plans.lastOrNull()
            // copy with pages + index replaces the last plan, so the list is never extended for a
            // page that joins the current section.
            if (last != null && last.section == pages[index].section) plans[plans.lastIndex] = last.copy(pages = last.pages + index)
            else plans.add(SectionPagePlan(pages[index].section, listOf(index)))
            plans
        }
    }
    // Starting at the saved page means the first frame already shows it, before the effect below
    // scrolls.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = page.intValue)
    // The pager starts on the first score entry of the saved page and takes its page count from
    // scorePages.
    val pagerState = rememberPagerState(scorePages.indexOfFirst { it.hymnPage == page.intValue }.coerceAtLeast(0)) { scorePages.size }
    // Collecting the personal state recomposes the heart icon when favorites change.
    val snapshot by ready.personal.state.collectAsState()
    val audio by AudioLibrary.state.collectAsState()
    val favorite = hymn.summary.id in snapshot.favorites
    // A hymn missing from ready.hymns gives -1 here, so both neighbours are null and both hymn
    // buttons stay disabled.
    val position = ready.hymns.indexOfFirst { it.id == hymn.summary.id }
    val previousHymn = if (position > 0) ready.hymns[position - 1] else null
    val nextHymn = if (position >= 0) ready.hymns.getOrNull(position + 1) else null
    // Set when the reader was opened from a service.
    val serviceId = nav.readerService.value
    // A preview while adding to a service returns to the adding library.
    val goBack = { if (serviceId != null) nav.openService(serviceId) else nav.route.value = "library" }
    // Binds pageClickAction to this reader's state, so the previous and next buttons only pass the
    // target index.
    val goToPage = { index: Int ->
        pageClickAction(index, context, hymn, scope, showPages, zoomedScore, page, notes, immersive, pagerState, scorePages, listState)
    }

    // Runs once per opened hymn, because key in ReaderRoute recreates HymnReader for each hymn.
    LaunchedEffect(Unit) { ready.personal.markOpened(hymn.summary.id) }
    // Restarts on every page or view change and saves both values together.
    LaunchedEffect(page.intValue, notes.value) { saveReadingPositionAction(ready.personal, hymn, page.intValue, notes.value) }
    // Choosing Notes fetches the hymn's sheet music, starting with the page being read.
    LaunchedEffect(notes.value) {
        // This also fires on the first composition when the saved view was Notes.
        if (notes.value) ScoreContent.startEnsureHymn(context, hymn, firstPage = page.intValue)
    }
    // Shows the current page in the list (or the landscape score pager) and follows the reader's
    // scrolling from then on.
    LaunchedEffect(immersive, notes.value) {
        // Restarts when the orientation or view changes, which cancels the previous collector, so
        // only one of the list and the pager writes the page at a time.
        if (immersive && notes.value) {
            // Scrolling before collecting means the first collected value already matches the
            // page, so the saved position is not overwritten by wherever the pager stood.
            pagerState.scrollToPage(scorePages.indexOfFirst { it.hymnPage == page.intValue }.coerceAtLeast(0))
            // A page split over two score entries keeps the same hymn page while swiping between
            // them.
            snapshotFlow { pagerState.currentPage }.collect { scorePages.getOrNull(it)?.let { score -> page.intValue = score.hymnPage } }
        } else {
            // Same order as in the pager case: the list is scrolled to the page before its first
            // visible item is collected.
            listState.scrollToItem(page.intValue)
            // Scrolling down always takes the new first item. Scrolling up only does so while more
            // content lies below: with page 9 current and 7 first at the end, nothing changes, but
            // once the reader scrolls up to 6 the list can scroll forward again, so the page
            // becomes 6.
            snapshotFlow { listState.firstVisibleItemIndex }.collect { first ->
                // At the end of the list the last pages cannot scroll to the top, so a page chosen
                // there stays current.
                if (first > page.intValue || (first < page.intValue && listState.canScrollForward)) page.intValue = first
            }
        }
    }
    if (keepAwake) {
        DisposableEffect(view) {
            // The prior flag is kept and handed to the disposable along with the view.
            val previous = view.keepScreenOn
            view.keepScreenOn = true
            KeepScreenOnDisposable(view, previous)
        }
    }
    if (immersive) {
        DisposableEffect(view) {
            // controller is null when the view's context is not an Activity; every use goes
            // through ?., so hiding then does nothing.
            val controller = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
            val hide = {
                controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller?.hide(WindowInsetsCompat.Type.systemBars())
            }
            // The bars come back when a dialog takes focus; hide them again on return.
            val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus -> if (hasFocus) hide() }
            // Hides at once; the listener then covers later returns of window focus.
            hide()
            view.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
            // The disposable receives the view, listener and controller; it runs when the reader
            // leaves landscape or leaves composition.
            FullscreenDisposable(view, focusListener, controller)
        }
    }
    // goBack goes to the service when one is set and otherwise to the library; while the drawer is
    // open this handler takes no back presses.
    BackHandler(enabled = !nav.drawer.isOpen, onBack = goBack)

    Column(Modifier.fillMaxSize()) {
        if (!immersive) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Opening the drawer is a suspend call, so it runs in the navigation scope.
                IconButton({ nav.scope.launch { nav.drawer.open() } }) { Icon(Icons.Rounded.Menu, "Open menu") }
                IconButton(
                    onClick = goBack,
                    modifier = Modifier.semantics { contentDescription = if (serviceId != null) "Back to service" else "Back to library" },
                ) { HymnIcon(AppIcon.Back) }
                Column(Modifier.weight(1f)) {
                    Text(hymn.summary.number, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                    Text(hymn.summary.title, style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Serif, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The toggle runs in the reader's coroutine scope; the heart redraws from the
                // collected favorites, not from this click.
                IconButton(
                    onClick = { scope.launch { toggleFavoriteAction(ready.personal, hymn) } },
                    modifier = Modifier.semantics { contentDescription = if (favorite) "Remove from favorites" else "Add to favorites" },
                ) {
                    HymnIcon(AppIcon.Heart, tint = if (favorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Box {
                    IconButton(onClick = { shareMenu = true }, modifier = Modifier.semantics { contentDescription = "Share" }) { HymnIcon(AppIcon.Share) }
                    // Each item closes the menu before it shares or opens the QR dialog.
                    DropdownMenu(expanded = shareMenu, onDismissRequest = { shareMenu = false }) {
                        DropdownMenuItem(
                            text = { Text("Share text") },
                            leadingIcon = { HymnIcon(AppIcon.Text) },
                            onClick = { shareMenu = false; SharingSupport.shareText(context, hymn) },
                        )
                        DropdownMenuItem(
                            text = { Text("Share link") },
                            leadingIcon = { HymnIcon(AppIcon.Link) },
                            onClick = { shareMenu = false; SharingSupport.shareReference(context, hymn.summary) },
                        )
                        DropdownMenuItem(
                            text = { Text("Show QR code") },
                            leadingIcon = { HymnIcon(AppIcon.Share) },
                            onClick = { shareMenu = false; showQr = true },
                        )
                    }
                }
                Box {
                    IconButton(onClick = { moreMenu = true }, modifier = Modifier.semantics { contentDescription = "More options" }) { HymnIcon(AppIcon.More) }
                    DropdownMenu(expanded = moreMenu, onDismissRequest = { moreMenu = false }) {
                        DropdownMenuItem(text = readingToolsLabel, leadingIcon = { HymnIcon(AppIcon.Text) }, onClick = { moreMenu = false; showTools = true })
                        DropdownMenuItem(
                            text = { Text("Add to service") },
                            leadingIcon = { HymnIcon(AppIcon.Add) },
                            onClick = { moreMenu = false; nav.addHymn.value = hymn.summary.id },
                        )
                        DropdownMenuItem(
                            text = { Text("Practice audio") },
                            leadingIcon = { HymnIcon(AppIcon.Music) },
                            onClick = { moreMenu = false; localAudio = true },
                        )
                        // Listen is offered only when the audio library's state lists this hymn
                        // id.
                        if (hymn.summary.id in audio.hymns) {
                            DropdownMenuItem(
                                text = { Text("Listen") },
                                leadingIcon = { HymnIcon(AppIcon.Play) },
                                onClick = { moreMenu = false; streaming = true },
                            )
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chips only write notes; the effects above react by fetching scores, saving
                // the view and switching between list and pager.
                FilterChip(
                    selected = !notes.value,
                    onClick = { notes.value = false },
                    label = { Text("Lyrics") },
                    leadingIcon = { HymnIcon(AppIcon.Text) },
                )
                FilterChip(
                    selected = notes.value,
                    onClick = { notes.value = true },
                    label = { Text("Notes") },
                    leadingIcon = { HymnIcon(AppIcon.Notes) },
                )
                Box(Modifier.weight(1f))
                // The counter is shown 1-based and only for hymns with pages.
                if (pages.isNotEmpty()) {
                    TextButton(onClick = { showPages.value = true }) {
                        HymnIcon(AppIcon.List)
                        Text("Page ${page.intValue + 1} of ${pages.size}", Modifier.padding(start = 6.dp))
                    }
                }
            }
        }
        // Takes the height left between the top and bottom rows.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                // Holding the page opens the reading tools, also in landscape where the bars are hidden.
                .pointerInput(Unit) { detectTapGestures(onLongPress = { showTools = true }) },
        ) {
            if (immersive && notes.value) {
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
                    val score = scorePages[index]
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        if (score.path == null) {
                            ReaderMissingPage(score.slide)
                        } else {
                            // Keyed on the state and the path, so each pager page keeps one action
                            // instance across recompositions.
                            val zoomScoreAction = remember(zoomedScore, score.path) { ZoomScoreAction(score.path, zoomedScore) }
                            ScoreImage(
                                path = score.path,
                                description = hymn.summary.title + ", score page " + score.slide,
                                modifier = Modifier.fillMaxHeight().clickable(onClick = zoomScoreAction),
                            )
                        }
                    }
                }
            } else {
                // Built on each recomposition with the current font choice and sizes, then called
                // for every lazy item with its scope and index.
                val pageItem = PageItemContent(
                    pages, hymn, immersive, showReview, if (serif) FontFamily.Serif else FontFamily.SansSerif,
                    notes, zoomedScore, fontSize, lineSpacing,
                )
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                ) {
                    // Each page's key is its index (the page value is ignored), and every page has
                    // the null content type.
                    items(pages.size, key = PageItemKey({ index, _ -> index }, pages), contentType = PageItemContentType(pages)) {
                        pageItem(this, it)
                    }
                }
            }
        }
        if (!immersive) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // Disabled at the first and last page, so goToPage gets no index outside the list.
                TextButton(onClick = { goToPage(page.intValue - 1) }, enabled = page.intValue > 0, content = previousPageLabel)
                TextButton(onClick = { goToPage(page.intValue + 1) }, enabled = page.intValue < pages.lastIndex, content = nextPageLabel)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // Neighbouring hymns follow the order of ready.hymns.
                TextButton(onClick = { previousHymn?.let { nav.openHymn(it.id) } }, enabled = previousHymn != null) {
                    chevronLeftIcon()
                    previousHymnLabel(this)
                }
                TextButton(onClick = { nextHymn?.let { nav.openHymn(it.id) } }, enabled = nextHymn != null) {
                    nextHymnLabel(this)
                    chevronRightIcon()
                }
            }
        }
    }

    if (showPages.value) {
        // Built while the sheet is shown, with the current page and the same state holders that
        // pageClickAction needs.
        val pageItem = ReaderScreenPageItem(
            pages, page.intValue, showPages, page, notes, context, hymn, scope, immersive, pagerState, scorePages, listState, zoomedScore,
        )
        HymnBottomSheet(onDismiss = { showPages.value = false }) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Pages", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { showPages.value = false }, content = closeLabel)
            }
            LazyColumn {
                // Section plans use the same pattern: the plan's index is its key and every plan
                // has the null content type.
                items(sectionPlans.size, key = SectionPlanItemKey({ index, _ -> index }, sectionPlans), contentType = SectionPlanItemContentType(sectionPlans)) { planIndex ->
                    val plan = sectionPlans[planIndex]
                    Column {
                        // A plan with an empty section name gets no header, but its pages are
                        // still listed.
                        if (plan.section.isNotEmpty()) {
                            Text(
                                plan.section,
                                Modifier.padding(start = 20.dp, top = 12.dp),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 1.sp,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        // All pages of one section are composed inside the same lazy item, using
                        // the outer item scope.
                        plan.pages.forEach { pageItem(this@items, it) }
                    }
                }
            }
        }
    }
    if (showTools) {
        HymnBottomSheet(onDismiss = { showTools = false }) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { ProvideTextStyle(MaterialTheme.typography.titleMedium, readingToolsLabel) }
                    TextButton(onClick = { showTools = false }, content = doneLabel)
                }
                // steps = 9 over 18..38 gives 11 positions two apart (18, 20, … 38), so the
                // rounded label shows whole sizes.
                Text("Text size · ${fontSize.floatValue.roundToInt()}", style = MaterialTheme.typography.labelLarge)
                // Every drag update writes the preference with apply, so the next reader opening
                // reads the last value.
                Slider(
                    value = fontSize.floatValue,
                    onValueChange = { fontSize.floatValue = it; preferences.edit().putFloat("font_size", it).apply() },
                    valueRange = 18f..38f,
                    steps = 9,
                    modifier = Modifier.semantics { contentDescription = "Lyrics text size" },
                )
                Text("Line spacing", style = MaterialTheme.typography.labelLarge)
                // No steps are set here, so the spacing varies continuously within 1.15..1.9.
                Slider(
                    value = lineSpacing.floatValue,
                    onValueChange = { lineSpacing.floatValue = it; preferences.edit().putFloat("line_spacing", it).apply() },
                    valueRange = 1.15f..1.9f,
                    modifier = Modifier.semantics { contentDescription = "Lyrics line spacing" },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each chip writes both the state and the preference; only the selected chip
                    // shows the check icon.
                    FilterChip(
                        selected = serif,
                        onClick = { serif = true; preferences.edit().putBoolean("reader_serif", true).apply() },
                        label = serifLabel,
                        leadingIcon = if (serif) checkIcon else null,
                    )
                    FilterChip(
                        selected = !serif,
                        onClick = { serif = false; preferences.edit().putBoolean("reader_serif", false).apply() },
                        label = sansSerifLabel,
                        leadingIcon = if (!serif) checkIcon else null,
                    )
                }
            }
        }
    }
    // A single dialog serves both review buttons, whichever one set the flag.
    if (showReview.value) {
        AlertDialog(
            onDismissRequest = { showReview.value = false },
            confirmButton = { TextButton(onClick = { showReview.value = false }, content = doneLabel) },
            title = { Text("Under review") },
            text = { Text("Part of this page was reconstructed or is still being checked against the printed hymnal, so it may change.") },
        )
    }
    // Opened by ZoomScoreAction and cleared by the viewer's dismiss or by any page jump through
    // pageClickAction.
    zoomedScore.value?.let { path -> ScoreViewer(path) { zoomedScore.value = null } }
    // The QR code encodes the reference URI built from this hymn's id.
    if (showQr) QrShareDialog(hymn.summary.title, SharingSupport.referenceUri(hymn.summary.id)) { showQr = false }
    if (localAudio) LocalAudioPanel(hymn.summary.id) { localAudio = false }
    // Choosing the recording closes the streaming panel and opens the local audio panel, so only
    // one of the two is shown.
    if (streaming) StreamingAudioPanel(hymn.summary, onDismiss = { streaming = false }, onUseRecording = { streaming = false; localAudio = true })
}
