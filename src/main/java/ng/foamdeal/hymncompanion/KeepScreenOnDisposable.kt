package ng.foamdeal.hymncompanion

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Restores the view's keep-screen-on flag to what it was before the reader set it.
internal class KeepScreenOnDisposable(
    private val view: View,
    private val previous: Boolean
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        view.keepScreenOn = previous
    }
}
