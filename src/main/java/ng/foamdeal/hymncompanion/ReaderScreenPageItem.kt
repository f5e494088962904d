/*
 * Renders one row of a lazy list of hymn pages as a Material3 ListItem. The class is built once
 * with the reader's shared state and then called per row through invoke with the item scope and
 * row index. A click passes that state, plus zoomedScore, to pageClickAction, and pageSemantics
 * builds the row's semantics from its index and currentPage.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope

// One row of the reader's page list; the current page gets a trailing marker.
class ReaderScreenPageItem(
    private val items: List<HymnPage>,
    private val currentPage: Int,
    private val showPages: MutableState<Boolean>,
    private val savedPage: MutableIntState,
    private val notes: MutableState<Boolean>,
    private val context: Context,
    private val hymn: Hymn?,
    private val coroutineScope: CoroutineScope,
    private val immersive: Boolean,
    private val pagerState: PagerState,
    private val scorePages: List<ReaderScorePage>,
    private val listState: LazyListState,
    private val zoomedScore: MutableState<String?>
) {

    /**
     * The item scope comes as the first invoke parameter; with(itemScope) restores it as the
     * receiver for the body.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) = with(itemScope) {
        // index must lie within items, or this throws IndexOutOfBoundsException before any UI is
        // emitted.
        val page = items[index]
        // The click lambda is rebuilt only when one of these keys changes, so recompositions with
        // unchanged state hand clickable the same instance.
        val onClick = remember(index, showPages, savedPage, notes, context, hymn, coroutineScope, immersive, pagerState, scorePages, listState) {
            {
                pageClickAction(index, context, hymn, coroutineScope, showPages, zoomedScore, savedPage, notes, immersive, pagerState, scorePages, listState)
            }
        }
        // Keyed on currentPage as well as index, so moving from page 2 to 3 rebuilds every row's
        // semantics block, not just rows 2 and 3.
        val selectedSemantics = remember(index, currentPage) {
            { semantics: SemanticsPropertyReceiver ->
                pageSemantics(semantics, index, currentPage)
            }
        }
        // With currentPage 2, only row 2 gets the icon; other rows pass null and leave the
        // trailing slot empty.
        ListItem(
            modifier = Modifier
                .clickable(onClick = onClick)
                .semantics(mergeDescendants = false, properties = selectedSemantics),
            headlineContent = { PageHeadline(page) },
            supportingContent = { PageSupporting(index, page) },
            trailingContent = if (index == currentPage) ({ CurrentPageIcon() }) else null
        )
    }
}
