/*
 * Suspending wrapper that refreshes AudioLibrary, passing true as its second argument.
 */
package ng.foamdeal.hymncompanion

import android.content.Context

suspend fun refreshAudioLibrary(context: Context)
{
    AudioLibrary.refresh(context, true)
}
