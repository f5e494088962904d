package ng.foamdeal.hymncompanion

import android.content.Context
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/**
 * One of the workers runDownloadEntries launches: it takes pages from the shared next index
 * through downloadEntriesWorker until none are left. A failure the worker passes on (any failed
 * page of a bulk run) is counted in failed; other failures the worker records in the state.
 */
internal suspend fun CoroutineScope.runDownloadWorker(
    next: AtomicInteger,
    completed: AtomicInteger,
    entries: List<ScoreContent.Score>,
    context: Context,
    bulk: Boolean,
    failed: AtomicInteger,
    label: String
) {
    try {
        downloadEntriesWorker(next, entries, context, bulk, completed, label)
    } catch (failure: IOException) {
        failed.incrementAndGet()
        throw failure
    }
}
