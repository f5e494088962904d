/*
 * Forwards a hymn request to ensureHymn, always passing the application context instead of the
 * caller's context.
 */
package ng.foamdeal.hymncompanion

import android.content.Context

suspend fun ScoreContent.ensureHymnBody(
    context: Context,
    hymn: Hymn,
    force: Boolean,
    firstPage: Int
) {
    ensureHymn(
        context.applicationContext,
        hymn,
        force,
        firstPage
    )
}
