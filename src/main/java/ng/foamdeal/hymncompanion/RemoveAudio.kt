/*
 * Removes one mix through AudioLibrary; any exception sets storageError to a retry message, and
 * busyRemove is cleared in finally either way.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun removeAudio(context: Context, mix: AudioMix, storageError: MutableState<String?>, busyRemove: MutableState<Boolean>)
{
    try
    {
        AudioLibrary.remove(context, mix)
    }
    catch (ignored: Exception)
    {
        storageError.value = "Could not remove audio. Please try again."
    }
    finally
    {
        busyRemove.value = false
    }
}
