/*
 * Cleanup for the media controller effect: marks the shared flag as disposed, drops the shared
 * controller, then releases the future whether it is still pending or already connected.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

class ControllerDisposable(private val disposed: Ref.BooleanRef, private val future: ListenableFuture<MediaController>, private val controller: MutableState<MediaController?>) : DisposableEffectResult
{
    override fun dispose()
    {
        disposed.element = true
        controller.value = null
        MediaController.releaseFuture(future)
    }
}
