/*
 * Checks, through the Compose test rule, that the app opens on the library home screen and that
 * theme, font and text-size settings take effect without a restart. Tests drive the UI by visible
 * text and content descriptions. They then check the stored preference, the status-bar appearance
 * and the text style actually laid out.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.core.view.WindowCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    /** The style [text] is laid out with. */
    private fun style(text: String) = mutableListOf<TextLayoutResult>().also {
        // Invoking the semantics GetTextLayoutResult action fills the list, so [0] is the layout
        // of the first node containing the text; this throws if no node matches.
        compose.onAllNodesWithText(text, substring = true)[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(it)
    }[0].layoutInput.style

    /**
     * True when the status bar uses dark icons, the setting a light theme should produce.
     */
    private fun lightBars() = compose.activity.window.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars }

    @Test fun startsWithTheLibraryAndFollowsTheThemeLive() {
        await("8 hymns. A familiar place to sing, prepare and return.")
        navigate("Settings")
        tap("Dark")
        // The choice must already be saved under theme_mode in the reader preferences right after
        // the tap.
        assertEquals("dark", app.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("theme_mode", null))
        assertFalse(lightBars())
        navigate("Home")
        assertEquals(Color(0xFFF1F2E9), style("What shall we sing?").color) // the dark scheme's onBackground
        navigate("Settings")
        tap("Light")
        assertTrue(lightBars())
    }

    @Test fun homeShowsPersonalCardsAndOpensSearchSheetMusicAndTheLastHymn() {
        await("What shall we sing?")
        runBlocking {
            // Changes are made while home is showing, so the following awaits prove the cards
            // update live; reading position index 1 appears as "Page 2".
            PersonalLibrary.open(app).apply { toggleFavorite("h001"); markOpened("h003"); saveReadingPosition("h003", 1, true) }
        }
        await("Notes · Page 2")
        await("1 saved")
        tap("Search by number, title or words")
        compose.onNodeWithContentDescription("Search hymns").assertIsFocused()
        navigate("Home")
        tap("Your offline hymnbook")
        await("Take your hymnbook offline")
        compose.onNodeWithContentDescription("Back").performClick()
        tap("CONTINUE READING")
        await("Page 2 of 4")
    }

    @Test fun readingSettingsReachTheReader() {
        navigate("Settings")
        tap("Sans-serif")
        // Treats the first node offering SetProgress as the text-size slider; setting 20f should
        // show as "Text size · 20".
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        await("Text size · 20")
        navigate("Hymn library")
        tap("Holy, Holy, Holy")
        await("Holy, holy, holy! Lord God Almighty!", substring = true)
        assertEquals(FontFamily.SansSerif, style("Holy, holy, holy! Lord God Almighty!").fontFamily)
        // Compares the font size with a 0.01 tolerance because it is a float.
        assertEquals(20f, style("Holy, holy, holy! Lord God Almighty!").fontSize.value, 0.01f)
    }
}
