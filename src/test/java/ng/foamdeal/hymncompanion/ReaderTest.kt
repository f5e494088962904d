/*
 * Drives the hymn reader: paging through lyrics and on to the next hymn, keeping the page when the
 * activity is recreated in landscape, showing bundled or fetched score pages, and sharing text or
 * a QR code; it then checks parsePages directly. Expected lyrics come from
 * src/main/assets/library.db through parsePages, so the UI is compared with the stored page text
 * rather than with fixed strings.
 */
package ng.foamdeal.hymncompanion

import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.security.MessageDigest
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ReaderTest : AppTest() {
    /** The hymn's pages as library.db holds them. */
    private fun pages(id: String) = SQLiteDatabase.openDatabase("src/main/assets/library.db", null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("select content_json from hymns where id = ?", arrayOf(id)).use { it.moveToFirst(); parsePages(it.getString(0)) }
    }

    /**
     * The lines of one page joined with newlines; page is zero-based.
     */
    private fun text(id: String, page: Int) = pages(id)[page].lines.joinToString("\n")

    private fun open(title: String) {
        navigate("Hymn library")
        tap(title)
    }

    private fun awaitDescription(description: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tapDescription(description: String) {
        awaitDescription(description)
        // Clicks the first match, since the description may be on more than one node.
        compose.onAllNodesWithContentDescription(description)[0].performClick()
        compose.waitForIdle()
    }

    @Test fun readerShowsTheLyricsAndMovesToTheNextPageAndHymn() {
        open("Holy, Holy, Holy")
        await(text("h001", 0))
        tap("Next page")
        // Holy, Holy, Holy has three pages.
        await("Page 2 of 3")
        shows(text("h001", 1)).assertIsDisplayed()
        // Next hymn goes from h001 to h002.
        tap("Next hymn")
        await("All Hail the Power of Jesus' Name")
        shows(text("h002", 0)).assertIsDisplayed()
    }

    @Test fun aRecreatedActivityInLandscapeKeepsTheHymnAndPage() {
        open("Holy, Holy, Holy")
        await(text("h001", 0))
        tap("Next page")
        await("Page 2 of 3")
        // The landscape qualifier applies to the activity created by the recreate that follows.
        RuntimeEnvironment.setQualifiers("+land")
        compose.activityRule.scenario.recreate()
        // Waits without scrolling: the restored reader itself shows page 2 at the top.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text("h001", 1)).fetchSemanticsNodes().isNotEmpty() }
        shows(text("h001", 1)).assertIsDisplayed()
        // Page 1 must be off screen, so page 2 is at the top and not merely present.
        shows(text("h001", 0)).assertIsNotDisplayed()
    }

    @Test fun notesShowBundledPagesFetchServedOnesAndOpenTheViewer() {
        open("Holy, Holy, Holy")
        tap("Notes")
        awaitDescription("Holy, Holy, Holy, score page 1")
        // Opening this hymn's notes makes no score request.
        assertTrue(standIn.requests.none { "/scores/" in it })
        open("Amazing Grace")
        tap("Notes")
        val path = pages("h003")[0].scores[0]
        tapDescription("Amazing Grace, score page 1")
        assertTrue("/hymn/content/$path" in standIn.requests)
        // The fetched file lands under filesDir/hymn-content at its manifest path, and its name
        // without scores/ and .png must be its own SHA-256 in lowercase hex.
        val saved = MessageDigest.getInstance("SHA-256").digest(File(app.filesDir, "hymn-content/$path").readBytes())
        assertEquals(path.removePrefix("scores/").removeSuffix(".png"), saved.joinToString("") { "%02x".format(it) })
        await("Pinch or double-tap to zoom")
    }

    @Test fun shareSendsTheHymnTextAndShowsItsQrCode() {
        open("Holy, Holy, Holy")
        tapDescription("Share")
        tap("Share text")
        // Sharing starts a chooser that wraps the send intent, and the sent text must include the
        // third page's lyrics.
        val chooser = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(sent.contains(text("h001", 2)))
        tapDescription("Share")
        tap("Show QR code")
        awaitDescription("QR code for Holy, Holy, Holy")
    }

    @Test fun parsePagesReadsSectionsFlagsAndReconstructionAndDefaultsMissingArrays() {
        fun page(json: String) = parsePages("""{"pages":[$json]}""").single()
        // A page without slide fails to parse with JSONException.
        assertTrue(runCatching { page("""{"section":"Verse 1"}""") }.exceptionOrNull() is JSONException)
        // A null section becomes an empty string and missing arrays become empty lists, with both
        // flags false.
        assertEquals(HymnPage(1, "", listOf(), listOf(), listOf(), false, false), page("""{"slide":1,"section":null}"""))
        // Both review flags together with a reconstruction object set both booleans.
        assertEquals(
            HymnPage(2, "Refrain", listOf("a"), listOf("(b)"), listOf("scores/x.png"), true, true),
            page("""{"slide":2,"section":"Refrain","lines":["a"],"additional_voice_lines":["(b)"],"score_images":["scores/x.png"],
                "review_flags":["reconstructed_from_counterpart","lyrics_unverified"],"reconstruction":{"source":"alto"}}"""),
        )
        // library.db: h004's second page is flagged for review; h005's third page is reconstructed
        // (flagged only reconstructed_from_counterpart, so it needs no text review).
        assertEquals(listOf(false, true, false), pages("h004").map { it.needsReview })
        assertEquals(listOf(false, false, false) to listOf(false, false, true), pages("h005").let { p -> p.map { it.needsReview } to p.map { it.reconstructed } })
    }
}
