package ng.foamdeal.hymncompanion

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer

class AudioTest : AppTest() {
    /**
     * Built only by the controller test; releaseSession destroys it after each test, and it stays
     * null elsewhere.
     */
    private var service: HymnPlaybackService? = null
    private val catalogue get() = File(data, "hymn/audio/catalogue.json").readText()
    /**
     * Parsed with the app's own parser, so tests look a mix up by hymn id and then by its key.
     */
    private val mixes get() = AudioLibrary.parse(catalogue).mapValues { it.value.mixes }
    private val downloads get() = File(app.filesDir, "hymn-audio/downloads")
    /**
     * A rise in this count shows that a refresh reached the network.
     */
    private fun catalogueRequests() = standIn.requests.count { it.endsWith("catalogue.json") }

    @After fun releaseSession() { service?.onDestroy() }

    /**
     * Waits up to 10 s for the More options button before clicking it, then taps the item from the
     * reader's menu.
     */
    private fun openFromReaderMenu(item: String) {
        tap("Hymn library") // the home screen's card
        tap("Amazing Grace")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("More options").performClick()
        tap(item)
    }

    /**
     * A plain await would also match a disabled button, so this also requires the enabled state.
     */
    private fun awaitEnabled(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aPickedFileBecomesTheAltoRecordingAndPlays() {
        // The stream is 4096 zero bytes, so the audio and duration the app sees come only from the
        // shadows set up here.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65_000, 0) }
        val uri = Uri.parse("content://picker/alto")
        // The copy's name is random: its metadata is registered once the copy is written.
        shadowOf(app.contentResolver).registerInputStream(uri, object : ByteArrayInputStream(ByteArray(4096)) {
            override fun close() = File(app.filesDir, "recordings").listFiles()!!.forEach {
                ShadowMediaMetadataRetriever.addMetadata(it.path, METADATA_KEY_HAS_AUDIO, "yes")
                ShadowMediaMetadataRetriever.addMetadata(it.path, METADATA_KEY_DURATION, "65000")
            }
        })
        openFromReaderMenu("Practice audio")
        tap("Alto")
        tap("Add recording")
        pick(uri)
        await("Local recording")
        // The stored duration comes from the metadata registered on close, 65000 ms.
        assertEquals(65_000L, LocalAudioStore(app).recording("h003", "Alto")?.durationMs)
        awaitEnabled("Play")
        tap("Play")
        await("Pause")
        // 65 000 ms shows as 1:05 in minutes and seconds.
        await("1:05")
    }

    @Test fun aCatalogueMixPlaysThroughTheControllerAndIsSavedOffline() {
        // Binding with the media session interface intent is routed to this service's binder, so
        // the app's controller connects in-process.
        service = Robolectric.buildService(HymnPlaybackService::class.java).create().get()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, HymnPlaybackService::class.java.name)
        shadowOf(compose.activity.application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, HymnPlaybackService::class.java), service!!.onBind(intent))
        compose.waitUntil(10_000) { "h003" in AudioLibrary.state.value.hymns }
        openFromReaderMenu("Listen")
        awaitEnabled("+10 s") // the controller reports the mix ready
        // single() fails unless the service holds exactly one session.
        val player = service!!.sessions.single().player
        tap("Play")
        compose.waitUntil(15_000) { player.currentPosition > 0 } // the session's player moves on through the mix
        val mix = mixes.getValue("h003").getValue(15)
        assertTrue("/hymn/audio/${mix.sha256}.m4a" in standIn.requests)
        tap("Save this mix offline")
        await("Remove offline copy")
        val saved = AudioLibrary.savedFile(app, mix)!!.readBytes()
        // The saved bytes' SHA-256, written as two lower-case hex digits per byte, must equal the
        // catalogue hash.
        assertEquals(mix.sha256, MessageDigest.getInstance("SHA-256").digest(saved).joinToString("") { "%02x".format(it) })
    }

    @Test fun removingSavedMixesInSettingsEmptiesTheSavedSet() {
        val mix = mixes.getValue("h006").getValue(2)
        compose.waitUntil(10_000) { AudioLibrary.state.value.loaded }
        // Downloads without the UI once the catalogue has loaded; saved then maps the hash to the
        // byte size.
        runBlocking { AudioLibrary.download(app, mix) }
        assertEquals(mapOf(mix.sha256 to mix.bytes), AudioLibrary.state.value.saved)
        navigate("Settings")
        tap("Remove saved mixes")
        await("Remove saved audio?")
        tap("Remove")
        compose.waitUntil(10_000) { AudioLibrary.state.value.saved.isEmpty() }
        // The directory must be empty as well, so the Settings action deletes the files and not
        // only the state entries.
        assertTrue(downloads.listFiles()!!.isEmpty())
    }

    @Test fun parseRejectsMalformedCatalogues() {
        val good = catalogue
        assertEquals(setOf("h003", "h006"), AudioLibrary.parse(good).keys)
        // Each variant changes one thing in a valid catalogue, and parse must throw for every one.
        // The padded variant stays well-formed JSON, but it is over the size limit.
        listOf(
            good.replace("\"version\": 1", "\"version\": 2"),
            good.replace("\"h006\"", "\"h003\""), // the same id twice
            good.replaceFirst("43cca4", "43CCA4"), // hash not lower-case hex
            good.replaceFirst("\"mask\": 15", "\"mask\": 16"),
            good.replaceFirst("\"durationMs\": 2000", "\"durationMs\": 3000"), // mixes on other timelines
            good.replaceFirst("\"startMs\": 500", "\"startMs\": 400"), // overlapping sections
            good.replaceFirst("\"endMs\": 2000", "\"endMs\": 2001"), // a section past the end
            good + " ".repeat(4 * 1024 * 1024), // over 4 MiB
        ).forEach { bad -> assertThrows(Exception::class.java) { AudioLibrary.parse(bad) } }
    }

    @Test fun refreshIsThrottledAndKeepsTheSavedCatalogueOnNotModified() {
        compose.waitUntil(10_000) { AudioLibrary.state.value.loaded }
        // App start loads the catalogue once, and a refresh straight after makes no further
        // request.
        assertEquals(1, catalogueRequests())
        runBlocking { AudioLibrary.refresh(app) }
        assertEquals(1, catalogueRequests())
        // The saved copy now differs from the served one; a 304 to its ETag must keep the saved copy.
        File(app.filesDir, "hymn-audio/catalogue.json").writeText(JSONObject(catalogue).apply { getJSONArray("hymns").remove(1) }.toString())
        // Clearing initialized and passing force = true let the next refresh reach the network, as
        // the count of 2 confirms.
        AudioLibrary::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
        runBlocking { AudioLibrary.refresh(app, force = true) }
        assertEquals(2, catalogueRequests())
        // After the 304 the state keeps the edited saved copy, so only h003 is listed and no error
        // is set.
        assertEquals(setOf("h003"), AudioLibrary.state.value.hymns.keys)
        assertEquals(null, AudioLibrary.state.value.error)
    }

    @Test fun downloadsOfTheWrongSizeOrHashAreNotSaved() {
        val (soprano, bass) = mixes.getValue("h003").let { it.getValue(1) to it.getValue(8) }
        fun failure(mix: AudioMix) = runCatching { runBlocking { AudioLibrary.download(app, mix) } }.exceptionOrNull()?.message
        // A catalogue size one byte below the served file gives the size error.
        assertEquals("Audio download size was unexpected.", failure(bass.copy(bytes = bass.bytes - 1)))
        // One byte above the served size reads as an interrupted download.
        assertEquals("Download was interrupted. Tap Save offline to resume.", failure(mixes.getValue("h006").getValue(15).let { it.copy(bytes = it.bytes + 1) }))
        // Zeros of the right length pass the size check but fail the hash check.
        File(data, "hymn/audio/${soprano.sha256}.m4a").writeBytes(ByteArray(soprano.bytes.toInt()))
        assertEquals("Audio verification failed. Please download it again.", failure(soprano))
        // A failed verification leaves no partial file and adds nothing to the saved set.
        assertFalse(File(downloads, "${soprano.sha256}.part").exists())
        assertTrue(AudioLibrary.state.value.saved.isEmpty())
    }
}
