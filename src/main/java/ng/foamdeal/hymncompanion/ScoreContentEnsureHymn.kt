/*
 * Makes sure every sheet-music page of a hymn is stored, unless downloads are in manual mode and
 * the call is not forced. It puts the hymn's score paths in page order starting from the requested
 * page, finds those not yet stored, marks them queued in the shared page map, and passes them to
 * the shared download routine.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.flow.update

internal suspend fun runEnsureHymn(
    context: Context,
    force: Boolean,
    firstPage: Int,
    hymn: Hymn
) {
    ScoreContent.initialize(context)
    val mode = ScoreContent.mutableState.value.mode
    if (!force && mode == ScoreDownloadMode.MANUAL) return
    // Clamps firstPage into the page range; for example, 7 with 3 pages becomes 2, and a hymn with
    // no pages gives 0.
    val startIndex = firstPage.coerceIn(0, hymn.pages.size.coerceAtLeast(1) - 1)
    // Start with the requested page, then wrap around to the earlier ones
    val orderedPages = hymn.pages.drop(startIndex) + hymn.pages.take(startIndex)
    val neededPaths = orderedPages.flatMap { it.scores }.distinct()
    val missing = neededPaths
        .map { ScoreContent.scores[it] ?: throw IOException("This hymn has sheet music that is not listed in the content manifest") }
        .filterNot { ScoreContent.hasScore(context, it.path) }
    if (missing.isEmpty()) return

    ScoreContent.mutableState.update { it.copy(error = null) }
    // Queue every missing page that is not already downloading
    ScoreContent.mutablePages.update { pages ->
        pages + missing
            .filterNot { pages[it.path]?.phase == ScorePagePhase.DOWNLOADING }
            .associate { it.path to ScorePageDownload(ScorePagePhase.QUEUED) }
    }
    ScoreContent.downloadEntries(context, missing, "Hymn ${hymn.summary.number}", bulk = false)
}
