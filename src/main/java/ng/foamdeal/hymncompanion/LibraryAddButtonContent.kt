/*
 * Draws a primary-coloured plus sign inside an icon button that adds one hymn. The click handler
 * and the semantics block are both remembered objects, so each stays the same across
 * recompositions until its keys change. The semantics block uses HymnAddDescription to give the
 * control a spoken label.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class LibraryAddButtonContent(
    private val onAddHymn: (HymnSummary) -> Unit,
    private val hymn: HymnSummary
) {
    @Composable
    fun Content() {
        // The button shows only a "+" glyph, so the semantics description is what tells screen
        // readers which hymn the button adds.
        IconButton(
            onClick = remember(onAddHymn, hymn) { LibraryAddHymnAction(onAddHymn, hymn) },
            modifier = Modifier.semantics(properties = remember(hymn) { HymnAddDescription(hymn) })
        ) {
            Text(
                text = "+",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
