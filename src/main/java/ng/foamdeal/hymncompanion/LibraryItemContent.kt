/*
 * Renders one library-list row by index. It works out the favorite and in-service flags from the
 * given id sets, picks at most one pill label, and shows an add button only when an add callback
 * exists. A click goes through a remembered handler that clears focus and the keyboard before it
 * opens the hymn. Each row is followed by an inset divider.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

class LibraryItemContent(
    private val items: List<HymnSummary>,
    private val favorites: Set<String>,
    private val addedHymnIds: Set<String>,
    private val audioState: AudioLibraryState,
    private val onAddHymn: ((HymnSummary) -> Unit)?,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onOpen: (HymnSummary) -> Unit
) {
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        val hymn = items[index]
        val isFavorite = hymn.id in favorites
        val isInService = hymn.id in addedHymnIds
        // The checks run in order and the first match wins: a hymn that is in the service and also
        // has audio shows "Already in this service". A hymn with neither, and without notes, shows
        // "Lyrics edition".
        val pillLabel: String? = when {
            isInService -> "Already in this service"
            hymn.id in audioState.hymns -> "Audio available"
            !hymn.hasNotes -> "Lyrics edition"
            else -> null
        }
        // Copying the property into a local lets the null check smart-cast it, so the lambda can
        // capture it as non-null.
        val addHymn = onAddHymn
        // With no add callback the row gets no action slot at all.
        val actionContent: (@Composable () -> Unit)? = if (addHymn != null) {
            { LibraryAddButtonContent(addHymn, hymn).Content() }
        } else {
            null
        }
        HymnRow(
            hymn = hymn,
            isFavorite = isFavorite,
            pillLabel = pillLabel,
            action = actionContent,
            onClick = remember(focusManager, keyboard, onOpen, hymn) {
                LibraryOpenHymnAction(focusManager, keyboard, onOpen, hymn)
            }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 78.dp, end = 12.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
