/*
 * Keeps the hymn audio catalogue and the offline recordings, and publishes both through one
 * StateFlow. refresh first seeds state from the cached catalogue and from saved files whose hash
 * still matches. After that it re-downloads the catalogue conditionally, using the stored ETag,
 * with throttling. save launches download, which streams a mix through the shared Media3 cache
 * into a .part file, resumes from that file's length, verifies its SHA-256 and renames it to the
 * .m4a name. Catalogue work is serialised by catalogueLock, and each file is serialised by a Mutex
 * keyed by the mix's hash. savedFile reports nothing until refresh has filled the saved map.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.AtomicFile
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * AudioMix.url appends the mix hash and .m4a to this origin.
 */
const val AUDIO_ORIGIN = "https://hymnal.example/hymn/audio/"

// Voice parts as bit flags of a mix mask.
val singingParts = listOf(
    1 to "Soprano",
    2 to "Alto",
    4 to "Tenor",
    8 to "Bass",
)

/**
 * Mask 15 sets all four bits and gets a fixed label. Any other mask lists the set parts in bit
 * order, joined with a plus sign. For example, 5 = 1 + 4 gives "Soprano + Tenor", and 0 gives an
 * empty string.
 */
fun mixName(mask: Int): String {
    if (mask == 15) return "All voices"
    return singingParts.filter { (value, _) -> mask and value != 0 }.joinToString(" + ") { (_, name) -> name }
}

object AudioLibrary {
    /**
     * A 4 MiB limit, applied both while reading the catalogue from the network and again in parse.
     */
    private const val MAX_CATALOGUE = 4 * 1024 * 1024
    private const val MAX_FILE = 32L * 1024 * 1024
    /**
     * refresh waits 5 minutes between attempts after a success and 1 minute after a failure,
     * unless it is forced.
     */
    private const val REFRESH_INTERVAL = 5 * 60_000L
    private const val RETRY_INTERVAL = 60_000L

    private val mutable = MutableStateFlow(AudioLibraryState())
    val state: StateFlow<AudioLibraryState> = mutable.asStateFlow()
    /**
     * SupervisorJob keeps one failed or cancelled download from cancelling the others in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val catalogueLock = Mutex()
    /**
     * Holds one Mutex per mix hash, shared by download and remove. Entries are created on demand
     * and never removed.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * Holds the running save job for each mix hash. An entry is removed on completion only if it
     * still maps to that same job.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private var initialized = false
    /**
     * Holds the elapsedRealtime value of the last network attempt; 0 means no attempt yet, or that
     * the last one was cancelled.
     */
    private var lastAttempt = 0L
    private var catalogueEtag: String? = null
    /**
     * Created lazily by cache and reused by every data source afterwards.
     */
    private var streamCache: SimpleCache? = null

    private fun folder(context: Context) = File(context.filesDir, "hymn-audio").apply { mkdirs() }
    private fun downloads(context: Context) = File(folder(context), "downloads").apply { mkdirs() }
    /**
     * AtomicFile keeps the previous catalogue intact when a write fails partway.
     */
    private fun catalogue(context: Context) = AtomicFile(File(folder(context), "catalogue.json"))
    private fun preferences(context: Context) = context.getSharedPreferences("hymn-audio", Context.MODE_PRIVATE)

    /**
     * Any rule violation throws, through require or the JSONObject getters. So a catalogue is
     * either accepted whole or rejected. The limits are 1,000 hymns, 1 to 15 mixes per hymn and
     * 15,000 mixes in total.
     */
    fun parse(text: String): Map<String, HymnAudio> {
        require(text.toByteArray().size <= MAX_CATALOGUE) { "Audio catalogue is too large." }
        val root = JSONObject(text)
        require(root.getInt("version") == 1 && root.getString("libraryId") == "favorite-songs-of-the-church")
        val entries = root.getJSONArray("hymns")
        require(entries.length() <= 1000)
        val result = mutableMapOf<String, HymnAudio>()
        var totalMixes = 0
        for (i in 0 until entries.length()) {
            val item = entries.getJSONObject(i)
            val id = item.getString("id")
            // The id becomes the map key, so it must be unique and made only of letters, digits,
            // underscore or hyphen.
            require(id.matches(Regex("[A-Za-z0-9_-]{1,100}")) && id !in result)
            val mixes = item.getJSONArray("mixes")
            require(mixes.length() in 1..15)
            val audioMixes = mutableMapOf<Int, AudioMix>()
            for (j in 0 until mixes.length()) {
                val mixJson = mixes.getJSONObject(j)
                val mix = AudioMix(mixJson.getInt("mask"), mixJson.getString("sha256"), mixJson.getLong("bytes"), mixJson.getLong("durationMs"))
                // Masks 1 to 15 are the only non-empty combinations of four bits. With no
                // duplicates allowed, this matches the limit of 15 mixes per hymn. The hash must
                // be 64 lowercase hex characters, the size at most 32 MiB, and the duration at
                // most one hour.
                require(mix.mask in 1..15 && mix.mask !in audioMixes && mix.sha256.matches(Regex("[a-f0-9]{64}")) && mix.bytes in 1..MAX_FILE && mix.durationMs in 1..3_600_000)
                audioMixes[mix.mask] = mix
            }
            // Every mix of a hymn must report the same durationMs; 180,000 and 180,500 together
            // are rejected.
            require(audioMixes.values.map { it.durationMs }.distinct().size == 1) { "Voice mixes must share the same timeline." }
            val sectionsJson = item.getJSONArray("sections")
            require(sectionsJson.length() in 1..100)
            val sectionIds = mutableSetOf<String>()
            // Holds the end of the previous section. Each start must be at or after it, so
            // sections may touch but not overlap. For example, [0, 30000] then [30000, 60000]
            // passes, while a second start of 25000 fails.
            var previous = 0L
            // Sections must be ordered, non-overlapping and within the mix duration.
            val sections = List(sectionsJson.length()) { index ->
                val sectionJson = sectionsJson.getJSONObject(index)
                // The check inside also runs before the section is built. It compares the end
                // against the first mix's duration, which equals every mix's duration because of
                // the earlier check, and then moves previous to this end.
                AudioSection(sectionJson.getString("id"), sectionJson.getString("title"), sectionJson.getLong("startMs"), sectionJson.getLong("endMs").also {
                    require(sectionJson.getString("id").matches(Regex("[a-z0-9-]{1,60}")) && sectionIds.add(sectionJson.getString("id")) && sectionJson.getString("title").isNotBlank() && sectionJson.getString("title").length <= 80 && sectionJson.getLong("startMs") >= previous && it > sectionJson.getLong("startMs") && it <= audioMixes.values.first().durationMs)
                    previous = it
                })
            }
            totalMixes += audioMixes.size
            // This is a running total across all hymns parsed so far, not a count per hymn.
            require(totalMixes <= 15_000)
            result[id] = HymnAudio(id, parseLabel(item, "title", 200), item.getBoolean("preview"), parseLabel(item, "credit", 400), parseLabel(item, "licence", 500), sections, audioMixes)
        }
        return result
    }

    private fun parseLabel(item: JSONObject, name: String, maxLength: Int): String {
        val value = item.getString(name)
        require(value.isNotBlank() && value.length <= maxLength)
        return value
    }

    /**
     * The work runs under catalogueLock, so two calls never initialise or hit the network at the
     * same time. The second caller usually returns early because of the throttle.
     */
    suspend fun refresh(context: Context, force: Boolean = false) = withContext(Dispatchers.IO) {
        catalogueLock.withLock {
            if (!initialized) {
                // Only saved files whose content still matches their hash are treated as saved.
                val verifiedSaved = downloads(context).listFiles().orEmpty().filter { it.name.matches(Regex("[a-f0-9]{64}\\.m4a")) && it.length() in 1..MAX_FILE && digest(it) == it.nameWithoutExtension }.associate { it.nameWithoutExtension to it.length() }
                // Any read or parse failure gives null here, which leaves the catalogue empty.
                val cached = runCatching { catalogue(context).openRead().bufferedReader().use { parse(it.readText()) } }.getOrNull()
                // The ETag is restored only with a usable cached catalogue. Without one, a 304
                // answer would leave nothing to show, so the request must be unconditional.
                catalogueEtag = if (cached != null) preferences(context).getString("catalogue-etag", null) else null
                mutable.update {
                    it.copy(
                        hymns = cached ?: emptyMap(),
                        saved = verifiedSaved,
                        wifiOnly = preferences(context).getBoolean("wifi-only", false)
                    )
                }
                initialized = true
            }
            val now = SystemClock.elapsedRealtime()
            // Throttle example: a successful attempt at 100,000 ms and a call at 250,000 ms are
            // 150,000 ms apart, which is under 300,000, so the call returns without a request.
            // force skips this check.
            val minimumRetry = if (mutable.value.error == null) REFRESH_INTERVAL else RETRY_INTERVAL
            if (!force && lastAttempt > 0 && now - lastAttempt < minimumRetry) return@withLock
            // The attempt is recorded before any network use, so a failing request is also
            // throttled, to the 1-minute retry interval.
            lastAttempt = now
            mutable.update { it.copy(loading = true, error = null) }
            try {
                val url = URL("https://audio.example/hymn/audio/catalogue.json")
                val connection = url.openConnection() as HttpURLConnection
                var nextETag: String? = null
                var text: String? = null
                try {
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 15_000
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    connection.setRequestProperty("User-Agent", "HymnCompanion/0.4.1")
                    catalogueEtag?.let { connection.setRequestProperty("If-None-Match", it) }
                    // A 304 keeps the current hymns. Receiving it with no ETag sent throws, and
                    // the catch below reports that as an error.
                    if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        checkNotNull(catalogueEtag) { "No saved catalogue to refresh." }
                    } else {
                        check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Audio catalogue is unavailable. Try again later." }
                        // The ETag is kept only if it is 1 to 200 characters long. Otherwise null
                        // is stored and the next request is unconditional.
                        nextETag = connection.getHeaderField("ETag")?.takeIf { it.length in 1..200 }
                        val body = ByteArrayOutputStream()
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                // Checking for cancellation between reads lets a cancelled refresh
                                // stop mid-download.
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The size is checked before the write, so the buffer never grows
                                // past 4 MiB.
                                check(body.size() + read <= MAX_CATALOGUE)
                                body.write(buffer, 0, read)
                            }
                        }
                        text = body.toString("UTF-8")
                    }
                } finally {
                    connection.disconnect()
                }
                // text stays null only on a 304 answer.
                if (text != null) {
                    // Parsing comes before writing, so an invalid download never replaces the
                    // saved catalogue. failWrite then restores the old file if the write itself
                    // fails.
                    val parsed = parse(text)
                    val store = catalogue(context)
                    var output: FileOutputStream? = null
                    try {
                        output = store.startWrite()
                        output.write(text.toByteArray())
                        store.finishWrite(output)
                    } catch (caught: Exception) {
                        store.failWrite(output)
                        throw caught
                    }
                    // The ETag is stored only after the new catalogue is persisted, so the saved
                    // ETag and the saved file stay paired.
                    catalogueEtag = nextETag
                    preferences(context).edit().putString("catalogue-etag", nextETag).apply()
                    mutable.update { it.copy(hymns = parsed, error = null, lastCheckedAt = System.currentTimeMillis()) }
                } else {
                    mutable.update { it.copy(error = null, lastCheckedAt = System.currentTimeMillis()) }
                }
            } catch (caughtCancellation: CancellationException) {
                // Clearing lastAttempt lets the next call run at once instead of being throttled
                // by a cancelled attempt.
                lastAttempt = 0
                throw caughtCancellation
            } catch (caught: Exception) {
                mutable.update { it.copy(error = "Could not refresh audio. Saved recordings are still available. Check your connection and retry.") }
            } finally {
                // Stops loading and marks that a refresh attempt has finished.
                mutable.update { it.copy(loading = false, loaded = true) }
            }
        }
    }

    @Synchronized
    private fun cache(context: Context) = streamCache ?: SimpleCache(
        File(context.cacheDir, "audio-streams"),
        LeastRecentlyUsedCacheEvictor(64L * 1024 * 1024),
        StandaloneDatabaseProvider(context.applicationContext)
    ).also { streamCache = it }

    /**
     * Each data source reads through the shared cache to an HTTP upstream with 15-second timeouts
     * that refuses cross-protocol redirects. FLAG_IGNORE_CACHE_ON_ERROR sends a read past the
     * cache after a cache error.
     */
    fun dataSourceFactory(context: Context): DataSource.Factory = DataSource.Factory {
        CacheDataSource.Factory().setCache(cache(context)).setUpstreamDataSourceFactory(
            DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setUserAgent("HymnCompanion/0.4.1").setConnectTimeoutMs(15_000).setReadTimeoutMs(15_000).setAllowCrossProtocolRedirects(false))
        ).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR).createDataSource()
    }

    /**
     * Returns the file only if state records it as saved with the same byte count and the on-disk
     * length also matches. For example, a recorded size of 1,048,576 with a 1,000,000-byte file
     * gives null.
     */
    fun savedFile(context: Context, mix: AudioMix): File? {
        val file = File(downloads(context), "${mix.sha256}.m4a")
        return file.takeIf { mutable.value.saved[mix.sha256] == mix.bytes && it.isFile && it.length() == mix.bytes }
    }

    /**
     * The preference persists the choice, but download reads only the state value, which is
     * updated here at the same time.
     */
    fun setWifiOnly(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean("wifi-only", enabled).apply()
        mutable.update { it.copy(wifiOnly = enabled) }
    }

    /**
     * Holding the lock on jobs makes the check and the insert one step, so repeated taps start at
     * most one job per hash. The LAZY start lets the job be registered and its cleanup attached
     * before it can run and finish.
     */
    fun save(context: Context, mix: AudioMix) {
        synchronized(jobs) {
            if (jobs[mix.sha256]?.isActive == true) return
            lateinit var job: Job
            job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    download(context.applicationContext, mix)
                } catch (cancelled: CancellationException) {
                    status(mix, AudioDownload(error = "Download paused. Tap Save offline to resume."))
                } catch (caught: Exception) {
                    // Error messages are cut to 160 characters, with a fallback when the exception
                    // has no message.
                    status(mix, AudioDownload(error = caught.message?.take(160) ?: "Download failed. Try again."))
                }
            }
            jobs[mix.sha256] = job
            job.invokeOnCompletion { jobs.remove(mix.sha256, job) }
            job.start()
        }
    }

    /**
     * Does nothing when no job is running. The resulting cancellation is shown as a paused
     * download.
     */
    fun cancel(mix: AudioMix) {
        jobs[mix.sha256]?.cancel()
    }

    /**
     * A null value removes the mix from downloads; any other value replaces its entry.
     */
    private fun status(mix: AudioMix, value: AudioDownload?) = mutable.update {
        it.copy(downloads = if (value == null) it.downloads - mix.sha256 else it.downloads + (mix.sha256 to value))
    }

    /**
     * The lock for this hash serialises this method with remove on the same file. An already saved
     * mix returns at once. The Wi-Fi setting refuses only metered networks.
     */
    internal suspend fun download(context: Context, mix: AudioMix) = withContext(Dispatchers.IO) {
        locks.getOrPut(mix.sha256) { Mutex() }.withLock {
            if (savedFile(context, mix) != null) return@withLock
            if (mutable.value.wifiOnly) {
                val manager = context.getSystemService(ConnectivityManager::class.java)!!
                check(!manager.isActiveNetworkMetered) { "Wi-Fi downloads are enabled. Connect to Wi-Fi or change this in Settings." }
            }
            val target = File(downloads(context), "${mix.sha256}.m4a")
            val partial = File(downloads(context), "${mix.sha256}.part")
            // A .part file at or above the expected size cannot be resumed, so it is deleted and
            // the download restarts from 0.
            if (partial.length() >= mix.bytes) partial.delete()
            // Resume from whatever part of the file is already on disk.
            var offset = partial.length()
            // Initial progress comes from the bytes already on disk; for example, 2,500,000 of
            // 5,000,000 shows 0.5.
            status(mix, AudioDownload(offset.toFloat() / mix.bytes, true))
            val source = dataSourceFactory(context).createDataSource()
            try {
                // The cache key is the hash, and the position is the resume offset, so only the
                // missing range is requested.
                val spec = DataSpec.Builder().setUri(mix.url).setKey(mix.sha256).setPosition(offset).build()
                source.open(spec)
                // The file is opened in append mode, so new bytes extend the existing partial
                // data.
                FileOutputStream(partial, true).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = source.read(buffer, 0, buffer.size)
                        if (read < 0) break
                        offset += read
                        // More data than the declared size aborts the download before the extra
                        // chunk is written.
                        check(offset <= mix.bytes) { "Audio download size was unexpected." }
                        output.write(buffer, 0, read)
                        status(mix, AudioDownload(offset.toFloat() / mix.bytes, true))
                    }
                    // Syncing forces the bytes to storage before the file is hashed and renamed.
                    output.fd.sync()
                }
                // A stream that ends early throws but keeps the .part file, so a retry resumes
                // from where it stopped.
                check(offset == mix.bytes) { "Download was interrupted. Tap Save offline to resume." }
                // On a hash mismatch, the partial file and the cached copy are removed so that a
                // retry fetches everything again.
                check(digest(partial) == mix.sha256) {
                    partial.delete()
                    cache(context).removeResource(mix.sha256)
                    "Audio verification failed. Please download it again."
                }
                check(partial.renameTo(target)) { "Could not save this recording. Check device storage." }
                // Incrementing revision tells observers that the set of files on disk has changed.
                mutable.update { it.copy(saved = it.saved + (mix.sha256 to mix.bytes), revision = it.revision + 1) }
                status(mix, null)
            } finally {
                source.close()
            }
        }
    }

    /**
     * The save job is cancelled and awaited first, so download releases the per-hash lock before
     * both files are deleted under it.
     */
    suspend fun remove(context: Context, mix: AudioMix) = withContext(Dispatchers.IO) {
        jobs[mix.sha256]?.cancelAndJoin()
        locks.getOrPut(mix.sha256) { Mutex() }.withLock {
            File(downloads(context), "${mix.sha256}.m4a").delete()
            File(downloads(context), "${mix.sha256}.part").delete()
            mutable.update { it.copy(saved = it.saved - mix.sha256, downloads = it.downloads - mix.sha256, revision = it.revision + 1) }
        }
    }

    /**
     * Empties the streaming cache only. Saved recordings live in a separate folder and stay
     * untouched.
     */
    suspend fun clearStreamCache(context: Context) = withContext(Dispatchers.IO) {
        cache(context).keys.toList().forEach(cache(context)::removeResource)
        mutable.update { it.copy(revision = it.revision + 1) }
    }

    /**
     * Cancels and awaits every job, then deletes only files whose names match the hash pattern. A
     * file that cannot be deleted and still exists throws.
     */
    suspend fun clearSaved(context: Context) = withContext(Dispatchers.IO) {
        jobs.values.toList().forEach { it.cancelAndJoin() }
        downloads(context).listFiles().orEmpty().filter { it.name.matches(Regex("[a-f0-9]{64}\\.(m4a|part)")) }.forEach { check(it.delete() || !it.exists()) { "Some audio could not be removed. Please try again." } }
        mutable.update { it.copy(saved = emptyMap(), downloads = emptyMap(), revision = it.revision + 1) }
    }

    /**
     * Reports the bytes currently held by the streaming cache.
     */
    suspend fun streamBytes(context: Context): Long = withContext(Dispatchers.IO) { cache(context).cacheSpace }

    /**
     * The file is streamed in 64 KiB chunks, and the result is 64 lowercase hex characters, the
     * same format parse requires. Masking with 0xff stops a negative byte from sign-extending, so
     * -1 formats as ff.
     */
    internal fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
