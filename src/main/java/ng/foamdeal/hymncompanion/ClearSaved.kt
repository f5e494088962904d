/*
 * Deletes saved audio through AudioLibrary, turning any exception into a user-facing retry
 * message.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun clearSaved(context: Context, error: MutableState<String?>, clearing: MutableState<Boolean>)
{
    try
    {
        AudioLibrary.clearSaved(context)
    }
    catch (ignored: Exception)
    {
        error.value = "Could not remove saved audio. Please try again."
    }
    finally
    {
        // Runs even on failure, so the clearing flag never stays set.
        clearing.value = false
    }
}
