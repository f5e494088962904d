/*
 * Exercises ScoreContent, which saves sheet-music pages for offline use, against the files standIn
 * serves from data's hymn/content directory and whose requests it records. Tests reach pages
 * through served(), which first initializes ScoreContent and then keeps only manifest pages
 * outside bundledPaths. source() is the served file a test damages or restores, and saved() checks
 * that a cached copy hashes to the manifest value. The cases cover importing pages from an APK
 * zip, downloading all pages, pausing queued work, refusing bad hashes, sizes and archives,
 * resuming from a .part file, and reporting a missing file.
 */
package ng.foamdeal.hymncompanion

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import ng.foamdeal.hymncompanion.ScoreContent.Score
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContentTest : AppTest() {
    /**
     * Read through a getter, so each assert sees the latest state rather than a copy taken at
     * construction.
     */
    private val state get() = ScoreContent.state.value

    /** The manifest's pages the stand-in serves (not bundled), in manifest order. */
    private fun served(): List<Score> {
        // initialize runs before scores is read, so scores and bundledPaths are filled in.
        runBlocking { ScoreContent.initialize(app) }
        return ScoreContent.scores.values.filter { it.path !in ScoreContent.bundledPaths }
    }

    private fun source(score: Score) = File(data, "hymn/content/${score.path}")
    /**
     * Adds one to the byte at index 100 and writes the file back, so the size stays the same but
     * the SHA-256 changes; the file must be longer than 100 bytes.
     */
    private fun File.corrupt() = writeBytes(readBytes().also { it[100] = (it[100] + 1).toByte() })
    /**
     * True only when the cached file exists and its SHA-256, written as two lowercase hex digits
     * per byte, equals score.sha256; a missing file yields null, which never equals the hash.
     */
    private fun saved(score: Score) = ScoreContent.cachedFile(app, score).takeIf { it.isFile }
        ?.let { MessageDigest.getInstance("SHA-256").digest(it.readBytes()).joinToString("") { b -> "%02x".format(b) } } == score.sha256

    /** A zip of [entries] readable at the returned content uri. */
    private fun apk(vararg entries: Pair<String, ByteArray>): Uri {
        // Each pair becomes one zip entry named by its first part, and all entries are written in
        // memory before the uri is registered.
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data) } }
        }.toByteArray()
        // System.nanoTime() in the name gives each call its own uri, so several archives in one
        // test do not replace each other's registration.
        return Uri.parse("content://apk/${System.nanoTime()}.apk")
            .also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }
    }

    /**
     * Null when work finishes normally; otherwise the thrown message, which the tests compare with
     * the exact user text.
     */
    private fun failure(work: suspend () -> Unit) = runCatching { runBlocking { work() } }.exceptionOrNull()?.message

    @Test fun managerImportsAnApkAndDownloadsTheRest() {
        tap("Your offline hymnbook")
        await("3 of 12 pages saved")
        // The first four served pages go into the archive under assets/ plus their manifest path.
        val imported = served().take(4)
        tap("Import an existing APK")
        pick(apk(*imported.map { "assets/${it.path}" to source(it).readBytes() }.toTypedArray()))
        // Four imported pages lift the count from 3 to 7.
        await("7 of 12 pages saved")
        tap("Download all sheet music")
        await("12 of 12 pages saved")
        assertTrue(ScoreContent.scores.values.all(::saved))
        // Imported pages are not fetched again.
        assertEquals(served().drop(4).map { "/hymn/content/${it.path}" }.toSet(), standIn.requests.filter { "/scores/" in it }.toSet())
    }

    @Test fun downloadAllRefusesAPageWhoseHashFailsAndKeepsTheOthers() {
        // The last served page is the one corrupted, and its good bytes are kept so it can be
        // restored for the retry.
        val bad = served().last()
        val good = source(bad).readBytes()
        source(bad).corrupt()
        assertEquals("The downloaded file failed its integrity check. Please retry.", failure { ScoreContent.downloadAll(app) })
        // A page that fails its hash leaves no cached file behind and is marked FAILED in pages.
        assertFalse(ScoreContent.cachedFile(app, bad).exists())
        assertEquals(ScorePagePhase.FAILED, ScoreContent.pages.value[bad.path]?.phase)
        val kept = ScoreContent.scores.values.filter(::saved)
        // Only a lower bound is asserted for the kept pages, but the count in state must equal the
        // pages whose files really hash correctly.
        assertTrue(kept.size >= 7 && kept.size == state.downloadedCount)
        // Retrying fetches only what is missing.
        source(bad).writeBytes(good)
        // Cleared so the check below sees only the retry's requests.
        standIn.requests.clear()
        runBlocking { ScoreContent.downloadAll(app) }
        // All 12 pages end up saved after the retry.
        assertEquals(12, state.downloadedCount)
        assertTrue(kept.none { "/hymn/content/${it.path}" in standIn.requests })
    }

    @Test fun pauseLeavesPagesPausedAndResumable() {
        val pages = served().take(2)
        // A one-page hymn whose score list is the two served paths, so startEnsureHymn has exactly
        // two pages to queue.
        val hymn = Hymn(HymnSummary("t", "1", "T", true, "ok"), listOf(HymnPage(1, "v", listOf(), listOf(), pages.map { it.path }, false, false)))
        // With every network slot taken the pages wait in the queue.
        runBlocking { repeat(4) { ScoreContent.networkSlots.acquire() } }
        try {
            ScoreContent.startEnsureHymn(app, hymn)
            // Both pages appear in pages but cannot progress while no slot is free.
            compose.waitUntil(10_000) { ScoreContent.pages.value.size == 2 }
            ScoreContent.pause()
            // busy clears once pause has stopped the queued work.
            compose.waitUntil(10_000) { !state.busy }
        } finally {
            // The permits are released in finally, so a timeout above does not leave later
            // downloads blocked.
            repeat(4) { ScoreContent.networkSlots.release() }
        }
        assertEquals(listOf(ScorePagePhase.PAUSED, ScorePagePhase.PAUSED), ScoreContent.pages.value.values.map { it.phase })
        assertEquals("Paused. Saved pages are ready offline.", state.currentMessage)
        ScoreContent.startEnsureHymn(app, hymn)
        // Starting the same hymn again resumes both paused pages.
        compose.waitUntil(10_000) { pages.all(::saved) }
        // Finished pages leave the pages map, and 3 + 2 = 5 pages are saved.
        compose.waitUntil(10_000) { ScoreContent.pages.value.isEmpty() && state.downloadedCount == 5 }
    }

    @Test fun importRefusesAnArchiveWithoutMatchingPagesOrWithAnOversizedPage() {
        // An archive whose only entry is not a manifest page is refused outright.
        val score = served().first()
        assertEquals(
            "This APK does not contain matching Hymn Companion sheet music. Choose the original full APK.",
            failure { ScoreContent.importFromApk(app, apk("assets/scores/other.png" to byteArrayOf(1))) },
        )
        // The right path with one byte too many is refused on size.
        assertEquals(
            "The APK contains an invalid score size",
            failure { ScoreContent.importFromApk(app, apk("assets/${score.path}" to source(score).readBytes() + byteArrayOf(0))) },
        )
        // Neither refusal saved the page or moved the count from 3.
        assertFalse(ScoreContent.cachedFile(app, score).exists())
        assertEquals(3, state.downloadedCount)
    }

    @Test fun pageDownloadsRefuseWrongHashOrSizeResumeFromPartAndReport404() {
        // Destructuring takes the first five served pages, so at least five must exist.
        val (kept, hashed, sized, resumed, missing) = served()
        // kept downloads normally before the others are damaged in three different ways.
        assertNull(failure { ScoreContent.ensureScore(app, kept) })
        source(hashed).corrupt()
        source(sized).appendBytes(byteArrayOf(0))
        source(missing).delete()
        assertEquals("The downloaded file failed its integrity check. Please retry.", failure { ScoreContent.ensureScore(app, hashed) })
        assertEquals("The download size does not match the sheet music manifest", failure { ScoreContent.ensureScore(app, sized) })
        assertEquals(
            "Sheet music is not yet available from the download server. Please try again later.",
            failure { ScoreContent.ensureScore(app, missing) },
        )
        // Of these four, only kept is saved, so the count is 3 + 1 = 4.
        assertEquals(listOf(kept), listOf(kept, hashed, sized, missing).filter(::saved))
        assertEquals(4, state.downloadedCount)
        val cached = ScoreContent.cachedFile(app, resumed)
        // A .part file holding the first 400 bytes should make ensureScore ask only for the rest.
        File(cached.path + ".part").writeBytes(source(resumed).readBytes().copyOf(400))
        assertNull(failure { ScoreContent.ensureScore(app, resumed) })
        // standIn records the Range header, and bytes=400- asks for byte 400 to the end.
        assertEquals("bytes=400-", standIn.lastRange["/hymn/content/${resumed.path}"])
        // The joined file must still match the manifest hash.
        assertTrue(saved(resumed))
    }
}
