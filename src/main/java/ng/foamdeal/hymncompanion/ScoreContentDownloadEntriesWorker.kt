/*
 * A download loop meant to run in several coroutines at once, sharing the next and completed
 * counters. Each pass claims the next unclaimed index, so each entry goes to exactly one worker,
 * then caches that score and reports the combined progress. In bulk mode an IOException stops the
 * worker and propagates; otherwise the error is stored in state and the loop moves on.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

internal suspend fun CoroutineScope.downloadEntriesWorker(
    next: AtomicInteger,
    entries: List<ScoreContent.Score>,
    context: Context,
    bulk: Boolean,
    completed: AtomicInteger,
    label: String
) {
    while (true) {
        currentCoroutineContext().ensureActive()
        val index = next.getAndIncrement()
        if (index >= entries.size) return
        val entry = entries[index]
        try {
            ScoreContent.ensureScore(context, entry)
            // For example, the third page finished out of 12 reports 3 / 12 and a progress of
            // 0.25.
            val done = completed.incrementAndGet()
            ScoreContent.report(
                "$label: $done / ${entries.size} pages saved",
                done.toFloat() / entries.size,
                bulk
            )
        } catch (exception: IOException) {
            // If the scope was cancelled, cancellation is thrown here rather than the I/O error
            // being recorded or rethrown.
            currentCoroutineContext().ensureActive()
            if (bulk) throw exception
            // Outside bulk mode a failed page is recorded and the worker moves on.
            ScoreContent.mutableState.update { it.copy(error = ScoreContent.friendlyError(exception)) }
        }
    }
}
