/*
 * Starts a batch download by sending a zero-progress report, then launching coroutine workers in
 * this scope that share three atomic counters to split the entries and tally results.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runDownloadEntries(
    label: String,
    entries: List<ScoreContent.Score>,
    bulk: Boolean,
    context: Context
) {
    val completed = AtomicInteger(0)
    val failed = AtomicInteger(0)
    // next is the shared index of the next entry to claim; with an empty list no worker is
    // launched, so only the 0 / 0 report is sent.
    val next = AtomicInteger(0)
    ScoreContent.report("$label: 0 / ${entries.size} pages", 0f, bulk)
    // Up to four workers share the entry list
    repeat(minOf(4, entries.size)) {
        launch {
            runDownloadWorker(next, completed, entries, context, bulk, failed, label)
        }
    }
}
