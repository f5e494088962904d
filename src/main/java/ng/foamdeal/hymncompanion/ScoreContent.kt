/*
 * Keeps a local copy of sheet-music page images, each listed in a bundled manifest by path, byte
 * size and SHA-256, and publishes overall and per-page progress through two state flows. A page
 * reaches app storage from a bundled asset, over HTTP with resumable range requests, or from a ZIP
 * entry of a chosen APK. Every route writes a .part file, checks its length and digest, moves it
 * into place and then marks the path available. The public start functions go through launchTask,
 * which keys jobs so a running key is not started twice and keeps busy in step with the active
 * jobs. Per-path mutexes keep one page's .part file to one writer, and a four-permit semaphore
 * limits concurrent HTTP transfers.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

object ScoreContent {
    /**
     * Base address that ensureScore joins with a page path such as scores/<digest>.png.
     */
    private const val SCORE_URL = "https://content.example/hymn/content/"
    private const val PACK_URL =
        "https://content.example/hymn/content/library-v1.apk"
    internal const val PACK_SHA =
        "0fb05cfe9906484ef2c9ee37c97c9707ef86542bb2151699e400a1031997b67f"
    internal const val PACK_BYTES = 254_738_258L
    /**
     * Limit on bytes copied from a chosen APK: 512 × 1024 × 1024 = 536,870,912. The copy throws
     * IllegalArgumentException as soon as the running total passes it.
     */
    internal const val MAX_IMPORT_BYTES = 512L * 1024 * 1024
    private const val LIBRARY_ID = "favorite-songs-of-the-church"
    /**
     * open() rejects any path that does not match this pattern exactly, such as ../x.png or one
     * with uppercase hex, before it touches a file or an asset.
     */
    internal val safePath = Regex("scores/([0-9a-f]{64})\\.png")
    /**
     * SupervisorJob keeps one failed task from cancelling the other tasks launched in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes initializeInline, so two runs cannot interleave the clearing and refilling of
     * availablePaths.
     */
    internal val initializeMutex = Mutex()
    /**
     * Held for the whole body of downloadAllInline and importFromApkInline, so those two bodies
     * never run at the same time.
     */
    internal val bulkMutex = Mutex()
    /**
     * Only network transfers in ensureScore take a permit, so at most four downloadVerified calls
     * run at once. Copies from bundled assets take no permit.
     */
    internal val networkSlots = Semaphore(4)
    /**
     * One mutex per page path, created on first use and never removed. ensureScore and
     * extractScores both lock it before they write that page's .part file.
     */
    private val pathLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Paths whose stored file had the manifest length when last checked. downloadedCount and
     * downloadedBytes are kept in step with this set.
     */
    internal val availablePaths: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Open connections, tracked so pause() can disconnect them. Cancellation alone is only noticed
     * between reads, so a read blocked on the socket would otherwise keep going.
     */
    private val connections: MutableSet<HttpURLConnection> = ConcurrentHashMap.newKeySet()
    private val taskLock = Any()
    /**
     * This map is not thread-safe, so every read and write happens inside synchronized(taskLock).
     */
    private val jobs = mutableMapOf<String, Job>()
    internal val mutableState = MutableStateFlow(ScoreContentState())
    val state: StateFlow<ScoreContentState> = mutableState.asStateFlow()
    /**
     * Per-page status for pages that are in flight, paused or failed. A page's entry is removed
     * once its file is valid and stored.
     */
    internal val mutablePages =
        MutableStateFlow<Map<String, ScorePageDownload>>(emptyMap())
    val pages: StateFlow<Map<String, ScorePageDownload>> = mutablePages.asStateFlow()

    /**
     * Replaced as a whole by initialization. It is volatile so other threads see the new map
     * without locking.
     */
    @Volatile internal var scores: Map<String, Score> = emptyMap()
    /**
     * Page paths packaged in the app's assets under scores/.
     */
    @Volatile internal var bundledPaths: Set<String> = emptySet()

    suspend fun initialize(context: Context) = withContext(Dispatchers.IO) { initializeScores(context) }

    /**
     * Reads the saved mode, parses the manifest, records the bundled pages, rebuilds
     * availablePaths from the files on disk, and then publishes the counts with initialized set.
     */
    private suspend fun initializeInline(context: Context) {
        withContext(Dispatchers.IO) {
            initializeMutex.withLock {
                val app = context.applicationContext
                // A missing preference gives ON_DEMAND. A saved name that matches no enum constant
                // makes valueOf throw, which runCatching turns into null, so it also falls back to
                // ON_DEMAND.
                val initialMode = app.getSharedPreferences("score-content", Context.MODE_PRIVATE)
                    .getString("mode", ScoreDownloadMode.ON_DEMAND.name)
                    ?.let { runCatching { ScoreDownloadMode.valueOf(it) }.getOrNull() }
                    ?: ScoreDownloadMode.ON_DEMAND
                // Creates hymn-content/scores, or throws IOException before any state changes.
                contentDirectory(app)

                val manifest = app.assets
                    .open("score-manifest.json").bufferedReader().use { it.readText() }
                // Matches the raw text, so an entry counts only if its keys appear in this order
                // with no whitespace; any other entry is skipped without notice. For example,
                // "path":"scores/<64 hex>.png","bytes":1024,"sha256":"<64 hex>" becomes
                // Score(path, 1024, sha). A repeated path keeps the last match.
                scores = Regex("\"path\":\"(scores/[0-9a-f]{64}\\.png)\",\"bytes\":(\\d+),\"sha256\":\"([0-9a-f]{64})\"")
                    .findAll(manifest)
                    .associate { match ->
                        match.groupValues[1] to
                            Score(match.groupValues[1], match.groupValues[2].toLong(), match.groupValues[3])
                    }
                // assets.list returns bare file names, so each gets the scores/ prefix. A null
                // result becomes an empty set.
                bundledPaths = app.assets.list("scores")?.map { "scores/$it" }?.toSet().orEmpty()

                // Rebuilt from scratch, so files deleted since the last run drop out. Only the
                // length is checked here, not the digest.
                availablePaths.clear()
                scores.values.forEach { score ->
                    if (validCachedFile(app, score)) availablePaths.add(score.path)
                }
                // Incrementing revision makes the new state differ from the old one even when both
                // counts are unchanged.
                mutableState.update {
                    it.copy(
                        revision = it.revision + 1,
                        downloadedCount = availablePaths.size,
                        downloadedBytes = scores.values
                            .filter { score -> score.path in availablePaths }
                            .sumOf { score -> score.bytes },
                        mode = initialMode,
                        initialized = true
                    )
                }
            }
        }
    }

    /**
     * Saves the mode with apply(), which writes in the background, and clears any shown error.
     */
    fun setMode(context: Context, mode: ScoreDownloadMode) {
        context.applicationContext.getSharedPreferences("score-content", Context.MODE_PRIVATE)
            .edit().putString("mode", mode.name).apply()
        mutableState.update { it.copy(mode = mode, error = null) }
    }

    /**
     * Returns true for a stored file with the manifest length or for a bundled page, and false for
     * an unknown path. If neither holds but the path was still marked available, the counts drop
     * for that page, clamped at zero. For example, 3 pages and 3000 bytes become 2 and 1800 after
     * losing a 1200-byte page.
     */
    fun hasScore(context: Context, path: String): Boolean {
        val score = scores[path] ?: return false
        val file = cachedFile(context.applicationContext, score)
        if ((file.isFile && file.length() == score.bytes) || path in bundledPaths) return true
        if (availablePaths.remove(path)) mutableState.update {
            it.copy(
                revision = it.revision + 1,
                downloadedCount = (it.downloadedCount - 1).coerceAtLeast(0),
                downloadedBytes = (it.downloadedBytes - score.bytes).coerceAtLeast(0L)
            )
        }
        return false
    }

    /**
     * Prefers the stored file when its length matches the manifest. Otherwise it falls back to the
     * app assets, whose open throws IOException for a page that is not bundled.
     */
    fun open(context: Context, path: String): InputStream {
        require(safePath.matches(path)) { "Invalid score path" }
        val score = scores[path]
        if (score != null) {
            val file = cachedFile(context.applicationContext, score)
            if (file.isFile && file.length() == score.bytes) return FileInputStream(file)
        }
        return context.assets.open(path)
    }

    fun startInitialize(context: Context) = launchTask("initialize") { initialize(context) }

    // force = discard the saved pages and fetch them again. firstPage is a 0-based page
    // index that is fetched before the rest of the hymn.
    fun startEnsureHymn(context: Context, hymn: Hymn, force: Boolean = false, firstPage: Int = 0) =
        launchTask("hymn:${hymn.summary.id}", quiet = true) {
            // The key holds only the hymn id, so a second call for that hymn while the first still
            // runs is dropped, even with a different force or firstPage.
            ensureHymn(context, hymn, force, firstPage)
        }

    // Downloads a single page (resumable and integrity-checked); requests for the same
    // page share one task.
    fun startEnsurePage(context: Context, path: String, force: Boolean = false) =
        launchTask("page:$path", quiet = true) { ensurePageBody(context, path, force) }

    /**
     * Full download and import share the key "bulk", so starting one while the other runs does
     * nothing, and report() treats either as the bulk job.
     */
    fun startDownloadAll(context: Context) = launchTask("bulk") { downloadAll(context) }

    fun startImport(context: Context, uri: Uri) = launchTask("bulk") { importFromApk(context, uri) }

    /**
     * Copies the job list under taskLock, then cancels the jobs after the lock is released.
     */
    fun pause() {
        val active = synchronized(taskLock) { jobs.values.toList() }
        mutableState.update { it.copy(currentMessage = "Pausing downloads…", error = null) }
        active.forEach { it.cancel() }
        // Disconnecting makes a blocked read fail with IOException. ensureScore then calls
        // ensureActive, which turns that failure into cancellation.
        connections.forEach(HttpURLConnection::disconnect)
        // Pages that were waiting or transferring are shown as paused.
        mutablePages.update { pages ->
            pages.mapValues { (_, page) ->
                if (page.phase == ScorePagePhase.QUEUED || page.phase == ScorePagePhase.DOWNLOADING) {
                    page.copy(phase = ScorePagePhase.PAUSED)
                } else {
                    page
                }
            }
        }
    }

    suspend fun ensureHymn(context: Context, hymn: Hymn, force: Boolean = false, firstPage: Int = 0) =
        runEnsureHymn(context, force, firstPage, hymn)

    /**
     * Flattens the score paths of all pages and drops any path missing from the manifest.
     * firstPage indexes this flattened list, not hymn.pages. With firstPage 2 and five entries,
     * entry 2 is fetched first, then 0, 1, 3 and 4. An index out of range leaves first null and
     * keeps every entry in the second batch.
     */
    private suspend fun ensureHymnInline(context: Context, hymn: Hymn, force: Boolean = false, firstPage: Int = 0) {
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val entries = hymn.pages.flatMap { it.scores }.mapNotNull { scores[it] }
            // Deleting both the .part file and the stored file stops ensureScore from resuming or
            // from treating the page as already valid.
            if (force) entries.forEach { entry ->
                val file = cachedFile(app, entry)
                File(file.parentFile, "${file.name}.part").delete()
                file.delete()
            }
            val first = entries.getOrNull(firstPage)
            if (first != null) {
                // Finishes the chosen page before the rest start. With bulk false, these messages
                // show only while no bulk job is active.
                downloadEntries(app, listOf(first), "Saving ${hymn.summary.id}", false)
            }
            downloadEntries(
                app,
                entries.filterIndexed { index, _ -> index != firstPage },
                "Saving ${hymn.summary.id}",
                false
            )
        }
    }

    suspend fun downloadAll(context: Context) = downloadAllBody(context)

    private suspend fun downloadAllInline(context: Context) {
        withContext(Dispatchers.IO) {
            bulkMutex.withLock {
                val app = context.applicationContext
                mutableState.update { it.copy(busy = true, error = null, currentMessage = "Preparing complete download") }
                // Passes every manifest entry; ensureScore returns at once for pages already
                // stored. If one page fails, downloadEntries throws, the final update below is
                // skipped, and launchTask's completion handler resets busy.
                downloadEntries(app, scores.values.toList(), "Downloading complete score library", true)
                mutableState.update {
                    it.copy(
                        busy = false,
                        initialized = true,
                        progress = 1f,
                        currentMessage = "Complete sheet music library is stored"
                    )
                }
            }
        }
    }

    suspend fun importFromApk(context: Context, uri: Uri) = runImportFromApk(context, uri)

    private suspend fun importFromApkInline(context: Context, uri: Uri) {
        withContext(Dispatchers.IO) {
            bulkMutex.withLock {
                val app = context.applicationContext
                mutableState.update { it.copy(busy = true, error = null, currentMessage = "Reading selected APK") }
                // The nanoTime suffix gives each import its own temp name. The finally block
                // deletes it on every path.
                val temp = File(app.cacheDir, "content-${System.nanoTime()}.apk")
                try {
                    contentDirectory(app)
                    app.contentResolver.openInputStream(uri)?.use { input ->
                        temp.outputStream().use { output ->
                            val buffer = ByteArray(256 * 1024)
                            var copied = 0L
                            while (true) {
                                // Checked on each 256 KiB chunk, so pausing stops a long copy
                                // promptly.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                copied += read
                                require(copied <= MAX_IMPORT_BYTES) { "The selected APK is too large" }
                                output.write(buffer, 0, read)
                            }
                        }
                    } ?: throw IOException("The selected APK is not readable")

                    extractScores(app, temp)
                    mutableState.update {
                        it.copy(
                            busy = false,
                            progress = 1f,
                            initialized = true,
                            currentMessage = "Sheet music imported from the selected APK"
                        )
                    }
                } catch (cancelled: CancellationException) {
                    // Pages installed before the pause stay available. Rethrowing lets the job end
                    // as cancelled.
                    mutableState.update { it.copy(busy = false, currentMessage = "APK import paused; valid pages were kept") }
                    throw cancelled
                } catch (failure: Exception) {
                    // Other failures, including the size limit and a missing match, end here as a
                    // readable error, and the job then completes normally.
                    mutableState.update { it.copy(busy = false, error = friendlyError(failure)) }
                } finally {
                    temp.delete()
                }
            }
        }
    }

    internal suspend fun downloadEntries(context: Context, entries: List<Score>, label: String, bulk: Boolean) =
        coroutineScope { runDownloadEntries(label, entries, bulk, context) }

    /**
     * Launches one child per entry and waits for all of them. Concurrency is limited by
     * networkSlots and the path locks, not here. With no entries, only the 0 report is made.
     */
    private suspend fun downloadEntriesInline(context: Context, entries: List<Score>, label: String, bulk: Boolean) {
        coroutineScope {
            contentDirectory(context)
            report(label, 0f, bulk)
            val finished = AtomicInteger()
            entries.forEach { score ->
                launch {
                    ensureScore(context, score)
                    // Counted only after a page succeeds; 3 of 12 finished reports 0.25. In
                    // coroutineScope a failing child cancels its siblings and the error is
                    // rethrown.
                    val done = finished.incrementAndGet()
                    report(label, done.toFloat() / entries.size, bulk)
                }
            }
        }
    }

    internal suspend fun ensureScore(context: Context, score: Score) {
        val lock = pathLocks.getOrPut(score.path) { Mutex() }
        lock.withLock {
            // A stored page returns early and clears any stale paused or failed status.
            if (validCachedFile(context, score)) {
                mutablePages.update { it - score.path }
                return
            }

            try {
                val destination = cachedFile(context, score)
                val partial = File(destination.parentFile, "${destination.name}.part")
                // Two tries in total, 600 ms apart. The second IOException is rethrown.
                var attempts = 0
                while (true) {
                    try {
                        if (score.path in bundledPaths) {
                            context.assets.open(score.path).use { input ->
                                copyVerified(input, partial, score)
                            }
                        } else {
                            networkSlots.withPermit {
                                // Reports bytes already in the .part file first, so a resumed page
                                // does not show 0.
                                pageProgress(score, partial.length())
                                downloadVerified(
                                    SCORE_URL + score.path,
                                    partial,
                                    score.bytes,
                                    score.sha256
                                ) { downloaded ->
                                    pageProgress(score, downloaded)
                                }
                            }
                        }
                        break
                    } catch (failure: IOException) {
                        // After pause() disconnects, the IOException becomes a
                        // CancellationException here instead of a retry.
                        coroutineContext.ensureActive()
                        attempts++
                        if (attempts >= 2) throw failure
                        delay(600)
                    }
                }
                // Runs only after the retry loop exits through break, once the .part file has been
                // verified.
                installVerified(partial, destination)
                markAvailable(score)
            } catch (cancelled: CancellationException) {
                // Cancellation marks the page paused before rethrowing.
                mutablePages.update { it + (score.path to ScorePageDownload(ScorePagePhase.PAUSED)) }
                throw cancelled
            } catch (failure: Exception) {
                // A cancelled job reports its page as paused rather than failed.
                val job = coroutineContext[Job]
                val phase = if (job != null && !job.isActive) ScorePagePhase.PAUSED else ScorePagePhase.FAILED
                mutablePages.update {
                    it + (score.path to ScorePageDownload(phase, null, friendlyError(failure)))
                }
                throw failure
            }
        }
    }

    /**
     * Progress is the fraction of the manifest size, clamped to 0–1. For example, 300,000 of
     * 1,200,000 bytes gives 0.25.
     */
    private fun pageProgress(score: Score, bytes: Long) {
        mutablePages.update {
            it + (score.path to ScorePageDownload(
                ScorePagePhase.DOWNLOADING,
                (bytes.toFloat() / score.bytes).coerceIn(0f, 1f)
            ))
        }
    }

    /**
     * Walks the manifest rather than the archive and looks up each page at assets/<path>. An entry
     * whose declared size differs from the manifest aborts the whole import.
     */
    internal suspend fun extractScores(context: Context, archive: File) {
        report("Checking and saving sheet music", 0f, true)
        var matched = 0
        var processed = 0
        ZipFile(archive).use { zip ->
            for (score in scores.values) {
                coroutineContext.ensureActive()
                val entry = zip.getEntry("assets/" + score.path)
                if (entry != null) {
                    matched++
                    require(!entry.isDirectory && entry.size == score.bytes) {
                        "The APK contains an invalid score size"
                    }
                    // Uses the same per-path lock as ensureScore, so an extraction and a download
                    // never share a .part file.
                    pathLocks.getOrPut(score.path) { Mutex() }.withLock {
                        // A page already stored is skipped but still counts toward matched.
                        if (!validCachedFile(context, score)) {
                            val destination = cachedFile(context, score)
                            val partial = File(destination.parentFile, "${destination.name}.part")
                            zip.getInputStream(entry).use { input ->
                                copyVerified(input, partial, score)
                            }
                            installVerified(partial, destination)
                            markAvailable(score)
                        }
                    }
                }
                processed++
                if (processed % 25 == 0 || processed == scores.size) {
                    report(
                        "Saving sheet music: ${state.value.downloadedCount} / ${scores.size} pages",
                        processed.toFloat() / scores.size,
                        true
                    )
                }
            }
        }
        // An archive with none of the manifest pages is treated as the wrong file.
        if (matched == 0) {
            throw IOException("This APK does not contain matching Hymn Companion sheet music. Choose the original full APK.")
        }
    }

    /**
     * Hashes while copying and stops as soon as the size passes the manifest value, instead of
     * reading the whole stream.
     */
    private suspend fun copyVerified(source: InputStream, partial: File, score: Score) {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            // append=false truncates any earlier .part content, so a copy always starts from byte
            // zero.
            FileOutputStream(partial, false).use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = source.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > score.bytes) throw IOException("A score was larger than expected")
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
                // Flushes the data to storage before the checks and the move.
                output.fd.sync()
            }
            if (total != score.bytes || digest.digest().hex() != score.sha256) {
                partial.delete()
                throw IOException("A sheet music file failed its integrity check. Your saved pages are unchanged.")
            }
        } catch (failure: Throwable) {
            // Deletes the .part only when too much data arrived. After cancellation or other
            // errors it is left, and the next copy overwrites it anyway.
            if (failure !is CancellationException && total > score.bytes) partial.delete()
            throw failure
        }
    }

    /**
     * Fetches address into partial and resumes from the bytes already there. It returns only once
     * partial holds exactly expectedBytes with a matching SHA-256; on failure it throws
     * IOException.
     */
    internal suspend fun downloadVerified(
        address: String,
        partial: File,
        expectedBytes: Long,
        expectedSha: String,
        onProgress: (Long) -> Unit
    ) {
        coroutineContext.ensureActive()
        // A .part longer than expected cannot be resumed.
        if (partial.length() > expectedBytes) partial.delete()
        // A complete .part with the right digest needs no request. With the wrong digest it is
        // deleted and fetched again from zero.
        if (partial.isFile && partial.length() == expectedBytes) {
            if (sha256(partial) == expectedSha) return
            partial.delete()
        }

        // Resume from whatever part of the file is already saved.
        var offset = partial.length()
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        // Redirects are not followed, so a 3xx answer fails the status check below.
        connection.instanceFollowRedirects = false
        // Identity encoding keeps Content-Length and the Range offsets in terms of the raw file
        // bytes.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "HymnCompanion/0.4.1")
        if (offset > 0L) connection.setRequestProperty("Range", "bytes=$offset-")
        // Registered so pause() can disconnect it; the finally block always removes it.
        connections.add(connection)
        try {
            val responseCode = connection.responseCode
            if (responseCode != 200 && responseCode != 206) {
                throw IOException(
                    if (responseCode == 404) {
                        "Sheet music is not yet available from the download server. Please try again later."
                    } else {
                        "The sheet music server returned HTTP $responseCode. Please retry."
                    }
                )
            }
            val contentType = (connection.contentType ?: "").lowercase(Locale.ROOT)
            // Rejects text, JSON and HTML bodies, such as an error page sent with 200.
            if (contentType.startsWith("text/") || "json" in contentType || "html" in contentType) {
                throw IOException("The server did not return a sheet music file")
            }
            if (responseCode == 206) {
                val match = Regex("bytes (\\d+)-(\\d+)/(\\d+)")
                    .matchEntire(connection.getHeaderField("Content-Range") ?: "")
                    ?: throw IOException("The server returned an invalid download range")
                // The range must continue at the saved offset and end at the last byte. For 4096
                // saved bytes of 10000, the header must read bytes 4096-9999/10000.
                if (match.groupValues[1].toLongOrNull() != offset ||
                    match.groupValues[2].toLongOrNull() != expectedBytes - 1L ||
                    match.groupValues[3].toLongOrNull() != expectedBytes
                ) {
                    throw IOException("The server returned an unexpected download range")
                }
            } else {
                // A 200 response carries the whole file, so the offset resets and the output below
                // opens without append, truncating the .part.
                offset = 0L
            }
            val contentLength = connection.contentLengthLong
            // A length of -1 means unknown, and the check is skipped.
            if (contentLength >= 0L && contentLength != expectedBytes - offset) {
                throw IOException("The download size does not match the sheet music manifest")
            }

            var downloaded = offset
            var lastProgress = 0L
            connection.inputStream.use { input ->
                FileOutputStream(partial, offset > 0L).use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        if (downloaded > expectedBytes) {
                            partial.delete()
                            throw IOException("The server sent more data than expected")
                        }
                        output.write(buffer, 0, read)
                        // Progress is sent at most about every 250 ms. lastProgress starts at 0,
                        // so the first chunk always reports.
                        if (System.currentTimeMillis() - lastProgress > 250L) {
                            onProgress(downloaded)
                            lastProgress = System.currentTimeMillis()
                        }
                    }
                    output.fd.sync()
                }
            }
            // A short body keeps the .part file, so the retry in ensureScore resumes from its
            // length.
            if (downloaded != expectedBytes) {
                throw IOException("The download was interrupted. Retry to continue from the saved progress.")
            }
            onProgress(downloaded)
            if (sha256(partial) != expectedSha) {
                partial.delete()
                throw IOException("The downloaded file failed its integrity check. Please retry.")
            }
        } finally {
            connections.remove(connection)
            connection.disconnect()
        }
    }

    private suspend fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().hex()
    }

    /**
     * Two lowercase hex digits per byte, with the sign masked so that -1 gives ff. Lowercase
     * matches the manifest digests.
     */
    private fun ByteArray.hex(): String =
        joinToString("") { "%02x".format(it.toInt() and 0xff) }

    internal fun contentDirectory(context: Context): File {
        val directory = File(context.filesDir, "hymn-content")
        // Fails only when the folder is absent and mkdirs cannot create it.
        if (!File(directory, "scores").isDirectory && !File(directory, "scores").mkdirs()) {
            throw IOException("Could not create the sheet music folder")
        }
        return directory
    }

    internal fun cachedFile(context: Context, score: Score): File =
        File(context.filesDir, "hymn-content/${score.path}")

    /**
     * Checks only existence and length, not the digest, so a same-length corrupt file still counts
     * as valid.
     */
    internal fun validCachedFile(context: Context, score: Score): Boolean {
        val file = cachedFile(context, score)
        return file.isFile && file.length() == score.bytes
    }

    /**
     * Replaces any existing file. The plain move is used only when the file system rejects an
     * atomic move.
     */
    private fun installVerified(partial: File, destination: File) {
        try {
            Files.move(
                partial.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (unsupported: AtomicMoveNotSupportedException) {
            Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun markAvailable(score: Score) {
        // Adds to the counts only when the path is new, so installing the same page twice does not
        // count it twice. The revision increases either way.
        val added = if (availablePaths.add(score.path)) 1 else 0
        mutableState.update {
            it.copy(
                revision = it.revision + 1,
                downloadedCount = it.downloadedCount + added,
                downloadedBytes = it.downloadedBytes + if (added != 0) score.bytes else 0L
            )
        }
        mutablePages.update { it - score.path }
    }

    /**
     * While a bulk job is active, only bulk reports change the message and progress. A null
     * progress passes through unchanged.
     */
    internal fun report(message: String, progress: Float?, bulk: Boolean) {
        val busy = synchronized(taskLock) { jobs["bulk"]?.isActive == true }
        if (bulk || !busy) mutableState.update {
            it.copy(currentMessage = message, progress = progress?.coerceIn(0f, 1f))
        }
    }

    /**
     * Ignores a key whose job is still active. quiet keeps the current error instead of clearing
     * it.
     */
    private fun launchTask(
        key: String,
        quiet: Boolean = false,
        action: suspend () -> Unit
    ) {
        synchronized(taskLock) {
            if (jobs[key]?.isActive == true) return
            // Started lazily so the job is recorded before it can complete.
            val job = scope.launch(start = CoroutineStart.LAZY) { runTaskBody(action, key) }
            jobs[key] = job
            mutableState.update {
                it.copy(
                    busy = true,
                    error = if (quiet) it.error else null
                )
            }
            // Removes the entry only if it still holds this job, so a newer job under the same key
            // is not dropped. busy then reflects any remaining active job, and progress clears
            // when none remain.
            job.invokeOnCompletion {
                synchronized(taskLock) {
                    if (jobs[key] === job) jobs.remove(key)
                    val stillRunning = jobs.values.any { it.isActive }
                    mutableState.update { state ->
                        state.copy(
                            busy = stillRunning,
                            progress = if (stillRunning) state.progress else null
                        )
                    }
                }
            }
            // The job starts only after it is stored and its handler is attached.
            job.start()
        }
    }

    /**
     * Known exception types get fixed messages. Any other message is cut to 300 characters, and a
     * null message gets a generic text.
     */
    internal fun friendlyError(failure: Exception): String = when (failure) {
        is UnknownHostException ->
            "Could not reach the sheet music server. Connect to the internet and retry; saved pages still work offline."
        is SocketTimeoutException ->
            "The connection timed out. Retry to continue the saved download."
        is ZipException ->
            "This file is not a readable APK. Choose the original full Hymn Companion APK."
        is SecurityException ->
            "The selected file is no longer accessible. Choose it again to import."
        else -> failure.message?.take(300)
            ?: "Sheet music could not be saved. Check your connection and free storage, then retry."
    }

    /**
     * Rounds up to whole mebibytes: 0 gives 0, 1 and 1,048,576 give 1, and 1,048,577 gives 2.
     */
    internal fun megabytes(bytes: Long): Long {
        val megabyte = 1048576L
        return (bytes + megabyte - 1L) / megabyte
    }

    /**
     * One manifest record: asset-relative path, exact byte size and lowercase hex SHA-256.
     */
    internal data class Score(val path: String, val bytes: Long, val sha256: String)
}
