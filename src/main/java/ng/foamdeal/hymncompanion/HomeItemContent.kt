/*
 * Renders one home-list row by index: it looks up the hymn, checks its id against the snapshot's
 * favorites and gives HymnRow a remembered open handler.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class HomeItemContent(
    private val items: List<Pair<Any?, HymnSummary>>,
    private val snapshot: PersonalSnapshot,
    private val onOpen: (HymnSummary) -> Unit
) {
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        // The first element of the pair is ignored here.
        val (_, hymn) = items[index]
        val isFavorite = hymn.id in snapshot.favorites
        // Because remember is keyed on onOpen and hymn, the row keeps the same click object across
        // recompositions until either of them changes.
        HymnRow(
            hymn = hymn,
            isFavorite = isFavorite,
            onClick = remember(onOpen, hymn) { HomeHymnOpenAction(onOpen, hymn) }
        )
    }
}
