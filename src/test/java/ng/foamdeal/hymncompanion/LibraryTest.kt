/*
 * Covers finding hymns: search by number, title and words in the UI, category filtering,
 * favourites and recently opened lists, the ranking and literal matching of HymnRepository.search
 * on an edited database, and the checks CategoryCatalogue.parse applies to a category manifest.
 * The parse helpers build a consistent manifest by default, so each refusal case changes only one
 * argument.
 */
package ng.foamdeal.hymncompanion

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest : AppTest() {
    /**
     * Polls for up to ten seconds until any node carries this content description.
     */
    private fun awaitDescription(description: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNodeWithContentDescription needs exactly one match, so this fails if the description is on
     * several nodes.
     */
    private fun click(description: String) {
        awaitDescription(description)
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    private fun menu(item: String) { click("Open menu"); tap(item) }

    @Test fun searchFindsByNumberTitleAndWords() {
        tap("Search by number, title or words")
        // Each query replaces the field's text and must leave exactly one result: a number with a
        // leading zero, a title prefix, and two words that are not in the title.
        listOf("042" to "Amazing Grace", "Rock of" to "Rock of Ages", "peace river" to "It Is Well with My Soul").forEach { (query, title) ->
            compose.onNodeWithContentDescription("Search hymns").performTextReplacement(query)
            await("1 hymn found")
            shows(title).assertExists()
        }
    }

    @Test fun aCategoryNarrowsTheLibraryUntilCleared() {
        tap("Hymn library")
        await("8 hymns")
        tap("Categories")
        // Choosing Communion cuts the list from 8 hymns to 1 and keeps the chosen category shown;
        // Clear brings back all 8.
        tap("Communion")
        await("1 hymn")
        shows("Rock of Ages").assertExists()
        shows("Communion").assertExists()
        tap("Clear")
        await("8 hymns")
    }

    @Test fun favouritesAndRecentlyOpenedFollowTheReader() {
        tap("Hymn library")
        tap("Rock of Ages")
        click("Add to favorites")
        // Waits for the button to flip, so the favourite is stored before the reader is left.
        awaitDescription("Remove from favorites")
        click("Back to library")
        // Opening a second hymn adds it to recently opened.
        tap("Abide with Me")
        menu("Favorites")
        await("1 hymn")
        shows("Rock of Ages").assertExists()
        menu("Recently opened")
        // Both opened hymns are listed, though only one is a favourite.
        await("2 hymns")
    }

    @Test fun searchRanksNumbersThenTitlePrefixesAndTakesWildcardsLiterally() {
        // Edits hymns-v6.db under noBackupFilesDir directly, so search runs over these numbers and
        // titles.
        val repository = HymnRepository.open(app)
        SQLiteDatabase.openDatabase(File(app.noBackupFilesDir, "hymns-v6.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            listOf("number='7' WHERE id='h007'", "number='007' WHERE id='h004'", "title='7 Blessed' WHERE id='h006'",
                "title='All 7' WHERE id='h002'", "title='100% Holy' WHERE id='h001'", "title='A_B' WHERE id='h003'",
                "title='Back\\slash' WHERE id='h005'").forEach { set -> it.execSQL("UPDATE hymns SET $set") }
        }
        fun ids(query: String) = repository.search(query).map { it.id }
        // For "7": the exact number 7 (h007), then number 007 (h004), then the title starting with
        // 7 (h006), then the title with 7 later (h002).
        assertEquals(listOf("h007", "h004", "h006", "h002"), ids("7"))
        // In SQL LIKE, % and _ are wildcards and backslash is a common escape, so these results
        // show each one is matched as a plain character.
        assertEquals(listOf("h001"), ids("%"))
        assertEquals(listOf("h003"), ids("_"))
        assertEquals(listOf("h005"), ids("\\"))
    }

    /**
     * The group defaults to the id before its first dot, so c("c.w") names a group the manifest
     * lacks.
     */
    private fun c(id: String, group: String = id.substringBefore('.')) = """{"id":"$id","group":"$group","name":"$id","description":""}"""
    private fun a(hymn: String, vararg ids: String) = """{"hymn_id":"$hymn","category_ids":[${ids.joinToString { "\"$it\"" }}]}"""
    /**
     * The defaults describe a consistent manifest: groups a and b, three categories, h1 in a.x and
     * b.z, h2 in a.y, and hymns h1 and h2.
     */
    private fun parse(
        version: Int = 1,
        groups: List<String> = listOf("a", "b"),
        categories: List<String> = listOf(c("a.x"), c("a.y"), c("b.z")),
        assignments: List<String> = listOf(a("h1", "a.x", "b.z"), a("h2", "a.y")),
        hymns: Set<String> = setOf("h1", "h2"),
    ) = CategoryCatalogue.parse(
        """{"schema_version":$version,"groups":[${groups.joinToString { """{"id":"$it","name":"$it","description":""}""" }}],
        "categories":[${categories.joinToString()}],"assignments":[${assignments.joinToString()}]}""",
        hymns,
    )

    @Test fun categoryManifestRejectsInconsistenciesAndMatchesAndAcrossGroupsOrWithin() {
        // Each case breaks one rule: version 2, a repeated group, a repeated category, a category
        // in the unknown group c, an unknown category, a repeated category in one assignment, h1
        // assigned twice, hymn h3 without an assignment, and an assignment for h2 outside the hymn
        // set.
        listOf(
            { parse(version = 2) },
            { parse(groups = listOf("a", "b", "a")) },
            { parse(categories = listOf(c("a.x"), c("a.y"), c("b.z"), c("a.x"))) },
            { parse(categories = listOf(c("a.x"), c("a.y"), c("b.z"), c("c.w"))) },
            { parse(assignments = listOf(a("h1", "a.x", "b.q"), a("h2", "a.y"))) },
            { parse(assignments = listOf(a("h1", "a.x", "a.x"), a("h2", "a.y"))) },
            { parse(assignments = listOf(a("h1", "a.x"), a("h2", "a.y"), a("h1", "b.z"))) },
            { parse(hymns = setOf("h1", "h2", "h3")) },
            { parse(hymns = setOf("h1")) },
        ).forEach { assertThrows(IllegalStateException::class.java) { it() } }
        val catalogue = parse()
        fun matches(hymn: String, vararg selected: String) =
            catalogue.matches(HymnSummary(hymn, "1", hymn, false, "ready", catalogue.forHymn(hymn)), selected.toSet())
        // An empty selection matches, and within group a the choices are alternatives, so h2 with
        // only a.y still matches a.x or a.y.
        assertTrue(matches("h1") && matches("h1", "a.x", "a.y") && matches("h2", "a.x", "a.y"))
        // Across groups every group must match, and h1 has both a.x and b.z.
        assertTrue(matches("h1", "a.x", "a.y", "b.z"))
        assertFalse(matches("h2", "a.x", "a.y", "b.z"))
        // A selected id the catalogue lacks stops the match, even though h1 has b.z.
        assertFalse(matches("h1", "b.z", "b.unknown"))
    }
}
