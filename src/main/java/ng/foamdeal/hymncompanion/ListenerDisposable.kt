/*
 * Detaches the panel's player listener when its effect is disposed; with a null controller,
 * dispose does nothing.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

class ListenerDisposable(private val activeController: MediaController?, private val listener: AudioPanelListener) : DisposableEffectResult
{
    override fun dispose()
    {
        activeController?.removeListener(listener)
    }
}
