/*
 * Loads the bundled score manifest once, checks it, and fills the shared scores map, bundledPaths,
 * availablePaths and mutableState. A fast check and a second check under initializeMutex mean
 * concurrent callers parse the manifest only once. Any invalid field throws before shared state is
 * touched. Availability counts both bundled assets and cached files of the exact expected size,
 * and the saved download mode is restored last.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import ng.foamdeal.hymncompanion.ScoreContent.Score
import org.json.JSONObject

internal suspend fun ScoreContent.initializeScores(context: Context) {
    if (mutableState.value.initialized) return
    initializeMutex.withLock {
        // Another caller may have finished while this one waited for the lock.
        if (mutableState.value.initialized) return
        val appContext = context.applicationContext
        val manifestText = appContext.assets.open("score-manifest.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        // The whole manifest is read into memory before this size limit is checked.
        if (manifestText.length > 8_388_608) {
            throw IllegalArgumentException("The sheet music manifest is too large")
        }
        val manifest = JSONObject(manifestText)
        // Only schema version 1 of this one library is accepted, so a different manifest is
        // rejected rather than misread.
        val incompatibleManifest = manifest.getInt("schema_version") != 1 ||
            manifest.getString("library_id") != "favorite-songs-of-the-church"
        if (incompatibleManifest) {
            throw IllegalArgumentException("The sheet music manifest is incompatible")
        }
        val pages = manifest.getJSONArray("scores")
        val pageCount = pages.length()
        // Allows 1 to 20,000 entries, so an empty score list fails here.
        if (pageCount !in 1 until 20_001) {
            throw IllegalArgumentException("The sheet music manifest is empty or invalid")
        }
        var totalBytes = 0L
        val loaded = buildMap {
            for (i in 0 until pages.length()) {
                val raw = pages.getJSONObject(i)
                val path = raw.getString("path")
                val match = safePath.matchEntire(path)
                    ?: throw IllegalStateException("Invalid score path in manifest")
                val bytes = raw.getLong("bytes")
                val sha = raw.getString("sha256")
                // Each size must be 1 to 52,428,800 bytes, and the first capture group of safePath
                // in the path must equal the sha256 field, tying each path to its hash.
                if (
                    bytes !in 1L..52_428_800L ||
                    sha != match.groupValues[1]
                ) {
                    throw IllegalArgumentException("Invalid score details in manifest")
                }
                // put returns the earlier value for a repeated path, which marks a duplicate.
                if (put(path, Score(path, bytes, sha)) != null) {
                    throw IllegalArgumentException("Duplicate score in manifest")
                }
                totalBytes += bytes
                // The running total is checked after each entry, so an oversized library fails as
                // soon as it passes the limit.
                if (totalBytes > 1_073_741_824L) {
                    throw IllegalArgumentException("The sheet music library is too large")
                }
            }
        }
        contentDirectory(appContext)
        val packaged = appContext.assets.list("scores")?.toSet().orEmpty()
        // An entry counts as bundled when the text after its first '/' is a file in assets/scores.
        // For example, "scores/a.pdf" matches an asset named "a.pdf".
        val bundledPaths = loaded.keys.filterTo(mutableSetOf()) { it.substringAfter('/') in packaged }
        val cached = loaded.values.filter { score ->
            val cachedFile = cachedFile(appContext, score)
            (cachedFile.isFile && cachedFile.length() == score.bytes) || score.path in bundledPaths
        }
        // The set is cleared before refilling so that no paths from an earlier load remain.
        availablePaths.clear()
        cached.mapTo(availablePaths) { it.path }
        scores = loaded.toMap()
        this.bundledPaths = bundledPaths
        val savedMode = appContext.getSharedPreferences("score-content", Context.MODE_PRIVATE).getString("mode", null)
        // A missing or unknown saved name falls back to ON_DEMAND.
        val mode = ScoreDownloadMode.entries.firstOrNull { it.name == savedMode } ?: ScoreDownloadMode.ON_DEMAND
        mutableState.update {
            // revision is increased so that observers see a new state even when the counts are
            // unchanged.
            it.copy(
                revision = it.revision + 1,
                totalCount = loaded.size,
                downloadedCount = cached.size,
                totalBytes = totalBytes,
                downloadedBytes = cached.sumOf(Score::bytes),
                mode = mode,
                initialized = true,
                currentMessage = if (cached.size == loaded.size) "All sheet music is ready offline" else "Your typed lyrics are ready offline"
            )
        }
    }
}
