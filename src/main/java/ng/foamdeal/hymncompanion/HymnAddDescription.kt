/*
 * Sets an accessibility content description that names the hymn's number, for an add-to-service
 * control.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class HymnAddDescription(
    private val hymn: HymnSummary
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // For hymn number 12 this reads "Add hymn 12 to service".
        semantics.contentDescription = "Add hymn ${hymn.number} to service"
    }
}
