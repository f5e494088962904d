/*
 * Refreshes the audio library, passing the application context rather than the given one.
 */
package ng.foamdeal.hymncompanion

import android.content.Context

suspend fun refreshAudioAction(context: Context) { AudioLibrary.refresh(context.applicationContext, true) }
