/*
 * Undoes the fullscreen reader setup when the effect leaves composition: it removes the
 * window-focus listener and shows the system bars again if a controller exists.
 */
package ng.foamdeal.hymncompanion

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class FullscreenDisposable(
    private val view: View,
    private val focusListener: ViewTreeObserver.OnWindowFocusChangeListener,
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        // A dead ViewTreeObserver throws on removal, so the listener is removed only while it is
        // alive.
        if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
