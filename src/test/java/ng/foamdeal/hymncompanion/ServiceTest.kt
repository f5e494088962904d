/*
 * Tests service lists in the UI and the ordering and validation rules of PersonalLibrary. The UI
 * cases create a service from a template, add hymns into a section in adding mode and reorder
 * them, and share a service as a file and import it back. The rule cases run on their own named
 * databases through rules(). refuses() requires both the exact error message and an unchanged
 * state.value, which is how the rollback of a failed change is checked.
 */
package ng.foamdeal.hymncompanion

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * getParcelableExtra without a class argument is deprecated from API 33.
 */
@Suppress("DEPRECATION")
class ServiceTest : AppTest() {
    private val personal get() = runBlocking { PersonalLibrary.open(app) }

    /** Clicks the first enabled node described by [description], scrolling lazy lists to it. */
    private fun press(description: String) {
        val node = hasContentDescription(description) and isEnabled()
        // Waits until an enabled match exists or some scrollable container can scroll to one;
        // performScrollToNode throws for containers that hold no match, so each try is wrapped in
        // runCatching.
        compose.waitUntil(10_000) {
            compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() || compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any {
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(node) }.isSuccess
            }
        }
        // The "added" snackbar may lie over the node.
        compose.onAllNodes(node)[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Opens a separate database named after the test, runs the block with it as receiver and
     * closes it in finally, so a failed assertion still closes it; reopening the same name later
     * sees what was written.
     */
    private fun rules(name: String, block: suspend PersonalLibrary.() -> Unit) = runBlocking {
        val library = PersonalLibrary.openForTest(app, "personal-test-$name.db")
        try { library.block() } finally { library.closeForTest() }
    }

    /**
     * Passes only when change throws with exactly message and state.value is equal before and
     * after; if change succeeds, the message is null and the first check fails.
     */
    private suspend fun PersonalLibrary.refuses(message: String, change: suspend PersonalLibrary.() -> Unit) {
        val before = state.value
        assertEquals(message, runCatching { change() }.exceptionOrNull()?.message)
        assertEquals(before, state.value)
    }

    /**
     * The search text hides unrelated templates, and creating from Graveside gathering shows its
     * four sections.
     */
    @Test fun aServiceIsCreatedFromAFoundTemplateWithItsSections() {
        navigate("Service lists")
        tap("New service")
        compose.onNodeWithText("Find an occasion or gathering").performTextInput("grave")
        compose.onNodeWithText("Lord’s Day").assertDoesNotExist()
        tap("Graveside gathering")
        tap("Create service")
        listOf("Comfort", "Remembrance", "Prayer", "Hope").forEach { await(it) }
        // Exactly one service exists, named after the template and keeping its id.
        assertEquals(listOf("Graveside gathering" to "graveside"), personal.state.value.services.map { it.name to it.templateId })
    }

    @Test fun hymnsAddedIntoASectionFromItsSuggestionsMoveUpAndDown() {
        // Created directly, so the UI starts with one list on the lords-day template.
        runBlocking { personal.createService("Sunday", "lords-day") }
        navigate("Service lists")
        tap("Sunday")
        tap("Add hymns")
        // Add hymns enters adding mode for the first section, Opening.
        await("Adding hymns · Opening")
        tap("Holy, Holy, Holy") // a preview keeps adding mode
        press("Back to library")
        await("Adding hymns · Opening")
        // Adding hymn 1 must show Already in this service before hymn 12 is added.
        press("Add hymn 1 to service")
        await("Already in this service")
        press("Add hymn 12 to service")
        fun order() = personal.state.value.services.single().items.map { it.hymnId }
        // Hymn 1 is h001 and hymn 12 is h002, kept in the order they were added.
        compose.waitUntil(10_000) { order() == listOf("h001", "h002") }
        shows("2 hymns").assertExists() // Opening's suggestions: h001 and h002
        tap("Done")
        await("12. All Hail the Power of Jesus' Name")
        // Move down and then Move up swap the two items and swap them back.
        press("Move down")
        compose.waitUntil(10_000) { order() == listOf("h002", "h001") }
        press("Move up")
        compose.waitUntil(10_000) { order() == listOf("h001", "h002") }
        // Both items stay in Opening through the moves.
        assertEquals(setOf("Opening"), personal.state.value.services.single().items.map { it.section }.toSet())
    }

    @Test fun aServiceSharedAsAFileImportsBackAsANewList() {
        val id = runBlocking {
            // h008 goes into the fourth section of the evening template.
            personal.createService("Evening", "evening").also { personal.addToService(it, "h008", sectionId = personal.state.value.services[0].sections[3].id) }
        }
        navigate("Service lists")
        tap("Evening")
        press("Share service")
        tap("Share as a file")
        compose.waitUntil(10_000) { shadowOf(app as Application).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val chooser = shadowOf(app as Application).nextStartedActivity
        // The shared stream must come from the app's own file authority.
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ng.foamdeal.hymncompanion.files", stream.authority)
        val file = Uri.parse("content://docs/evening.json")
        // The shared bytes are copied to a separate registered uri, which the import picker then
        // returns.
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(app.contentResolver.openInputStream(stream)!!.use { it.readBytes() }))
        press("Delete service")
        tap("Delete")
        tap("Import")
        pick(file)
        await("Service list imported")
        // Abide with Me, numbered 201, is the h008 that was added.
        await("201. Abide with Me")
        val imported = personal.state.value.services.single()
        assertNotEquals(id, imported.id)
        // The import gets a new service id, yet its item still points at its own fourth section,
        // Comfort.
        assertEquals(listOf(imported.sections[3].id to "Comfort"), imported.items.map { it.sectionId to it.section })
    }

    @Test fun itemsFollowTheirSectionsAndMoveOnlyInsideThem() = rules("order") {
        val id = createService("Order", "morning")
        // The first two section ids of the morning template, in order.
        val (thanks, word) = state.value.services[0].sections.map { it.id }
        val loose = addToService(id, "h001")
        val inWord = addToService(id, "h002", sectionId = word)
        val inThanks = addToService(id, "h003", sectionId = thanks)
        fun order() = state.value.services[0].items.map { it.id }
        // Items in sections follow section order, and the item without a section comes last.
        assertEquals(listOf(inThanks, inWord, loose), order())
        moveSection(id, word, 0)
        // Moving the word section to index 0 carries its item with it.
        assertEquals(listOf(inWord, inThanks, loose), order())
        // An item outside a section cannot be moved by position.
        refuses("Use Edit to move this hymn to another section") { moveServiceItem(id, loose, 0) }
        setItemDetails(id, loose, "", "", word)
        // Giving loose the word section places it after the item already there.
        assertEquals(listOf(inWord, loose, inThanks), order())
        moveServiceItem(id, loose, 0)
        // Within its section it can now move to the top.
        assertEquals(listOf(loose, inWord, inThanks), order())
        editSection(id, thanks, "Thanks", setOf("theme.thanksgiving"))
        // Renaming a section updates the section name its items carry.
        assertEquals("Thanks", state.value.services[0].items.last().section)
        removeSection(id, word)
        // Removing word leaves its two items without a section, after the sectioned item and in
        // their former order.
        assertEquals(listOf(inThanks, loose, inWord), order())
        assertEquals(listOf("", ""), state.value.services[0].items.drop(1).map { it.sectionId })
    }

    @Test fun refusedChangesLeaveTheLibraryAsItWas() {
        lateinit var kept: PersonalSnapshot
        rules("limits") {
            val id = createService("Limits")
            val item = addToService(id, "h001")
            // Each refusal goes one past a limit or names a template or section that does not
            // exist.
            refuses("Use a list name of 1–120 characters") { createService("x".repeat(121)) }
                refuses("Template not found") { createService("A", "unknown") }
            refuses("Notes can contain up to 4,000 characters") { setItemDetails(id, item, "", "n".repeat(4_001)) }
            refuses("Section not found") { addToService(id, "h002", sectionId = "nope") }
            // Passes every check, but 400 notes of raw \u0001 export as 6-byte escapes past the 8 MB backup limit:
            // the rows already written are rolled back.
            val service = JSONObject(exportService(id))
            // A fresh service id and 400 new item ids, so no duplicate-id check applies.
            service.getJSONObject("service").put("id", UUID.randomUUID().toString()).put("items", JSONArray(List(400) {
                JSONObject().put("id", UUID.randomUUID().toString()).put("hymnId", "h001").put("section", "").put("notes", "@@")
            }))
            // The substitution happens after serialization, so each note holds 4,000 raw
            // characters, exactly the notes limit; exported, 400 × 4,000 × 6 = 9,600,000 bytes
            // exceeds 8 MB.
            val big = service.toString().replace("@@", "\u0001".repeat(4_000))
            refuses("Your personal library has reached the 8 MB backup limit") { importService(big) }
            kept = state.value
        }
        // Reopening the same database must show the state kept after the refusals, so the rollback
        // was written to the file.
        rules("limits") { assertEquals(kept, state.value) }
    }

    @Test fun importRefusesBadServicesAndGivesAGoodOneNewIds() = rules("import") {
        val id = createService("Sent", "morning")
        val section = state.value.services[0].sections[1].id
        addToService(id, "h003", sectionId = section)
        val good = exportService(id)
        // Copies the good export and changes only the nested service object.
        fun variant(change: JSONObject.() -> Unit) = JSONObject(good).apply { getJSONObject("service").change() }.toString()
        fun JSONObject.item() = getJSONArray("items").getJSONObject(0)
        // Each variant breaks one rule: a non-UUID service id, an unknown hymn, an unknown
        // section, a repeated item, a repeated section, or a foreign libraryId at the top level.
        mapOf(
            variant { put("id", "sunday") } to "Invalid service ID",
            variant { item().put("hymnId", "h999") } to "The file contains a hymn that is unavailable in this library",
            variant { item().put("sectionId", UUID.randomUUID().toString()) } to "Service item refers to an unknown section",
            variant { getJSONArray("items").put(item()) } to "Duplicate service item ID",
            variant { getJSONArray("sections").let { it.put(it.getJSONObject(0)) } } to "Duplicate section ID",
            JSONObject(good).put("libraryId", "another-book").toString() to "This file belongs to a different hymn library",
        ).forEach { (json, message) -> refuses(message) { importService(json) } }
        // importService returns the new service id, used here to find the copy.
        val copy = importService(good).let { copyId -> state.value.services.first { it.id == copyId } }
        // The copy's item still belongs to its second section, God’s word, though that section has
        // a new id.
        assertEquals(listOf(copy.sections[1].id to "God’s word"), copy.items.map { it.sectionId to it.section })
        assertNotEquals(section, copy.sections[1].id)
    }
}
