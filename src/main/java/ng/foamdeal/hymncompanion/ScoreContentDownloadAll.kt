/*
 * Brings every score into the local cache for offline use, holding bulkMutex so that only one such
 * run proceeds at a time. It first restores bundled pages that are not validly cached, then
 * recomputes what is still missing. A large gap is filled from one verified library archive, with
 * any leftovers fetched page by page; a small gap is fetched page by page directly.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

internal suspend fun ScoreContent.downloadAllBody(context: Context) {
    initialize(context)
    bulkMutex.withLock {
        val app = context.applicationContext
        setMode(app, ScoreDownloadMode.ALL)
        val bundledMissing = scores.values.filter { it.path in bundledPaths && !validCachedFile(app, it) }
        if (bundledMissing.isNotEmpty()) {
            downloadEntries(app, bundledMissing, "Saving bundled sheet music", bulk = true)
        }
        // Recomputed after the bundled pass so that pages it just saved are not counted again.
        val missing = scores.values.filterNot { validCachedFile(app, it) }
        if (missing.isEmpty()) {
            report("All sheet music is ready offline", 1f, true)
            return@withLock
        }
        val missingTotal = missing.sumOf { it.bytes }
        // Fetch the whole library archive when more than 100 pages and over half of the library are missing.
        val shouldDownloadBundle = missing.size > 100 && missingTotal > mutableState.value.totalBytes / 2
        // For example, with a 100 MB library, 150 missing pages totalling 60 MB take the archive
        // path, while the same 150 pages totalling 40 MB are fetched individually.
        if (shouldDownloadBundle) {
            val directory = contentDirectory(app)
            val part = File(directory, "library-v1.apk.part")
            // A leftover part file from an earlier attempt counts toward the archive, so only the
            // rest of PACK_BYTES has to fit; coerceAtLeast keeps this from going negative.
            val bundleRemaining = (PACK_BYTES - part.length()).coerceAtLeast(0L)
            // Keep 2 MB of headroom on top of the archive and the missing pages.
            val needed = bundleRemaining + missingTotal + 2L * 1024 * 1024
            if (directory.usableSpace < needed) {
                throw IOException("Free at least ${megabytes(needed)} MB to download the whole library, or choose download as opened.")
            }
            report("Downloading the sheet music library", part.length().toFloat() / PACK_BYTES, true)
            networkSlots.withPermit {
                downloadVerified(
                    "https://library.example/hymn/content/library-v1.apk",
                    part,
                    PACK_BYTES,
                    PACK_SHA
                ) {
                    report(
                        "Downloading sheet music: ${megabytes(it)} / ${megabytes(PACK_BYTES)} MB",
                        it.toFloat() / PACK_BYTES,
                        true
                    )
                }
            }
            extractScores(app, part)
            // Deleted only after extraction, which frees the archive's space.
            part.delete()
            // Pages that the archive did not yield as valid files are fetched one at a time.
            val remaining = scores.values.filterNot { validCachedFile(app, it) }
            if (remaining.isNotEmpty()) {
                downloadEntries(app, remaining, "Downloading remaining sheet music", bulk = true)
            }
        } else {
            downloadEntries(app, missing, "Downloading remaining sheet music", bulk = true)
        }
        report("All sheet music is ready offline", 1f, true)
    }
}
