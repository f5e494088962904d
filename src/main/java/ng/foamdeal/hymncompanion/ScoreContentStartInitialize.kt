/*
 * Launches ScoreContent.initialize in scope with the application context, returning without
 * waiting for it.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import kotlinx.coroutines.launch

fun ScoreContent.startInitialize(context: Context) {
    scope.launch { ScoreContent.initialize(context.applicationContext) }
}
