/*
 * Clears the streaming cache through AudioLibrary; any exception becomes a retry message in error.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun clearStreamCache(context: Context, error: MutableState<String?>, clearing: MutableState<Boolean>)
{
    try
    {
        AudioLibrary.clearStreamCache(context)
    }
    catch (ignored: Exception)
    {
        error.value = "Could not clear temporary audio. Please try again."
    }
    finally
    {
        // In finally, so clearing resets whether or not the clear succeeded.
        clearing.value = false
    }
}
