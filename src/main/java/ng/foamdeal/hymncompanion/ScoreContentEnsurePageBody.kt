/*
 * Makes sure one score page is stored locally: in manual mode it returns unless forced, it rejects
 * paths missing from the manifest, and it downloads only when absent.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import java.io.IOException

suspend fun ScoreContent.ensurePageBody(
    context: Context,
    path: String,
    force: Boolean
) {
    // Loads the manifest first so that scores and state.value.mode are filled before they are
    // read.
    initialize(context.applicationContext)
    if (!force && state.value.mode == ScoreDownloadMode.MANUAL) return
    val score = scores[path] ?: throw IOException("This score is not in the hymnbook")
    if (!hasScore(context, path)) ensureScore(context.applicationContext, score)
}
