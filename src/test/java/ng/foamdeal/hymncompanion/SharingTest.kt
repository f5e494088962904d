/*
 * Covers what enters and leaves the app: saving and restoring a personal backup through documents,
 * incoming links, texts and files, the update check against hymn/latest.json, and the refusals of
 * importBackup and SharingSupport.parseLink. UI cases hand intents to the running activity through
 * deliver(), while rule cases call PersonalLibrary or SharingSupport directly and compare exact
 * messages.
 */
package ng.foamdeal.hymncompanion

import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SharingTest : AppTest() {
    private val personal get() = runBlocking { PersonalLibrary.open(app) }

    /** Delivers [intent] as a new intent, then gives the activity back its launch intent, which ActivityScenario tracks it by. */
    private fun deliver(intent: Intent) = compose.runOnUiThread {
        val launch = compose.activity.intent
        // onNewIntent is protected, so it is called through reflection on the UI thread.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).invoke(compose.activity, intent)
        compose.activity.intent = launch
    }

    private fun view(link: String) = deliver(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * Null when block returns; otherwise the thrown message.
     */
    private fun failure(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test fun backupIsSavedToADocumentAndRestoredOverAChangedLibrary() {
        await("What shall we sing?")
        // Before the backup, h002 is a favourite and there is one service, Evening.
        runBlocking { personal.toggleFavorite("h002"); personal.createService("Evening") }
        navigate("Settings")
        val saved = ByteArrayOutputStream()
        // The document picker returns this uri, whose output is collected in saved.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://docs/out.json"), saved)
        tap("Save a backup")
        pick(Uri.parse("content://docs/out.json"))
        await("Personal backup saved")
        compose.mainClock.advanceTimeBy(5_000)
        // Toggling again removes h002 and adds h005, so the restore has something to undo.
        runBlocking { personal.toggleFavorite("h002"); personal.toggleFavorite("h005") }
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://docs/in.json"), ByteArrayInputStream(saved.toByteArray()))
        tap("Restore a backup")
        pick(Uri.parse("content://docs/in.json"))
        tap("Restore")
        await("Personal backup restored")
        // The restore brings back exactly the saved favourites and services.
        assertEquals(setOf("h002"), personal.state.value.favorites)
        assertEquals(listOf("Evening"), personal.state.value.services.map { it.name })
    }

    @Test fun incomingLinksAndFilesOpenHymnsImportServicesAndAskBeforeRestoring() {
        await("What shall we sing?")
        // A link naming another library is refused with a message.
        view("hymncompanion://hymn/h001?library=another-book")
        await("This link belongs to a different hymnbook.")
        view(SharingSupport.referenceUri("h007"))
        // A reference link for h007 opens that hymn's lyrics.
        await("When peace, like a river, attendeth my way,", substring = true)
        val json = runBlocking { personal.exportService(personal.createService("Morning").also { personal.addToService(it, "h001") }) }
        // The exported service goes into a QR link, and opening it imports a second list with the
        // same name.
        view(SharingSupport.serviceQrUri(json))
        compose.waitUntil(10_000) { personal.state.value.services.size == 2 }
        assertEquals(listOf("Morning", "Morning"), personal.state.value.services.map { it.name })
        val backup = Uri.parse("content://docs/backup.json")
        shadowOf(app.contentResolver).registerInputStream(backup, ByteArrayInputStream(runBlocking { personal.exportBackup() }.toByteArray()))
        // A shared JSON backup stream asks for confirmation instead of restoring at once.
        deliver(Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, backup))
        await("Restore this backup?")
    }

    @Test fun aNewerReleaseOffersItsDownload() {
        // Raising versionCode in latest.json from 2 to 7 makes a release newer than the installed
        // version 6.
        File(data, "hymn/latest.json").writeText(File(data, "hymn/latest.json").readText().replace("\"versionCode\": 2", "\"versionCode\": 7"))
        navigate("Settings")
        tap("Check for updates")
        await("Version 0.2.0 is available")
        tap("Download update")
        // The download button opens AppUpdates.DOWNLOAD_URL.
        assertEquals(AppUpdates.DOWNLOAD_URL, shadowOf(app as android.app.Application).nextStartedActivity.dataString)
    }

    @Test fun updateCheckSaysUpToDateAndOffersARetryAfterAFailure() {
        val latest = File(data, "hymn/latest.json")
        val text = latest.readText()
        // With latest.json deleted the check fails and offers Try again.
        latest.delete()
        navigate("Settings")
        tap("Check for updates")
        await("Unable to check")
        // versionCode 6 equals the installed longVersionCode checked below, so the check reports
        // up to date.
        latest.writeText(text.replace("\"versionCode\": 2", "\"versionCode\": 6"))
        tap("Try again")
        await("You're up to date")
        assertEquals("0.4.1" to 6L, app.packageManager.getPackageInfo(app.packageName, 0).let { it.versionName to it.longVersionCode })
    }

    @Test fun backupImportRefusesBadFilesAndChangesNothing() = runBlocking {
        val library = PersonalLibrary.openForTest(app, "personal-test-backup.db")
        library.toggleFavorite("h001")
        val good = JSONObject(library.exportBackup())
        // Copies the good backup and changes one top-level field.
        fun variant(change: JSONObject.() -> Unit) = JSONObject(good.toString()).apply(change).toString()
        // Each entry breaks one rule; the deep bracket nesting is checked only for its exception
        // type, and the last entry is one byte over MAX_IMPORT_BYTES.
        val refusals = mapOf(
            variant { put("format", "hymn-companion-service") } to "This is not a compatible Hymn Companion file",
            variant { put("version", 3) } to "This file uses an unsupported format version",
            variant { put("libraryId", "another") } to "This file belongs to a different hymn library",
            variant { put("favorites", org.json.JSONArray(listOf("h001", "h001"))) } to "Duplicate favorite in backup",
            "[".repeat(30) + "]".repeat(30) to null,
            " ".repeat(PersonalLibrary.MAX_IMPORT_BYTES + 1) to "This file is too large (maximum 8 MB)",
        )
        refusals.forEach { (json, message) ->
            val error = runCatching { library.importBackup(json) }.exceptionOrNull()
            // Every refusal must be an IllegalArgumentException.
            assertTrue(error is IllegalArgumentException)
            if (message != null) assertEquals(message, error!!.message)
        }
        // h001 stays the only favourite after all refusals.
        assertEquals(setOf("h001"), library.state.value.favorites)
        library.closeForTest()
    }

    @Test fun linksAreParsedByVersionAndRefusedWhenForeignOrOversized() {
        // A payload whose items are arrays rather than objects.
        val service = JSONObject().put("libraryId", SharingSupport.LIBRARY_ID).put("name", "Old")
            .put("items", org.json.JSONArray().put(org.json.JSONArray(listOf("h001", "Opening", ""))))
        // Builds a service link: the JSON is deflated, then encoded as URL-safe Base64 without
        // line breaks or padding and carried in data beside library and v.
        fun link(version: Int, json: JSONObject): String {
            val deflated = ByteArrayOutputStream().also { out -> java.util.zip.DeflaterOutputStream(out).use { it.write(json.toString().toByteArray()) } }
            val data = android.util.Base64.encodeToString(deflated.toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
            return "hymncompanion://service?library=${SharingSupport.LIBRARY_ID}&v=$version&data=$data"
        }
        val v1 = SharingSupport.parseLink(Uri.parse(link(1, service))) as IncomingService
        val item = JSONObject(v1.json).getJSONObject("service").getJSONArray("items").getJSONObject(0)
        // Parsing as version 1 yields object items with hymnId h001 and an empty sectionId.
        assertEquals("h001" to "", item.getString("hymnId") to item.getString("sectionId"))
        // The same payload labelled version 2 is refused, so items are read by version, and
        // version 3 is beyond what the parser accepts.
        assertEquals("This service contains an invalid hymn.", failure { SharingSupport.parseLink(Uri.parse(link(2, service))) })
        assertEquals("This service link needs a newer version of Hymn Companion.", failure { SharingSupport.parseLink(Uri.parse(link(3, service))) })
        assertEquals("This link belongs to a different hymnbook.", failure { SharingSupport.parseLink(Uri.parse("hymncompanion://hymn/h001?library=x")) })
        // A reference link padded with 9,000 characters is refused as too large.
        assertEquals("This shared link is too large.", failure { SharingSupport.parseLink(Uri.parse(SharingSupport.referenceUri("h001") + "&pad=" + "a".repeat(9000))) })
        // A reference link inside shared text is found and opened.
        assertEquals(IncomingHymn("h001"), SharingSupport.parseIncoming(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Sing " + SharingSupport.referenceUri("h001") + " today")))
        assertEquals("This shared file cannot be opened.", failure { SharingSupport.parseIncoming(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File("x.json")))) })
        // An unrelated web link gives null, not an error.
        assertNull(SharingSupport.parseIncoming(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))))
    }
}
