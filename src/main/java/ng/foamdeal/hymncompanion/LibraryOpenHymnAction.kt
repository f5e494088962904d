/*
 * Click handler that opens one hymn after it clears text focus and hides the software keyboard.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

class LibraryOpenHymnAction(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onOpen: (HymnSummary) -> Unit,
    private val hymn: HymnSummary
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        // When the keyboard controller is null, only focus is cleared before the hymn opens.
        keyboard?.hide()
        onOpen(hymn)
    }
}
