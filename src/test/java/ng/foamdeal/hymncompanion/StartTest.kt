package ng.foamdeal.hymncompanion

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    private fun lightBars() = compose.activity.window.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars }

    @Test fun startsWithTheLibraryAndFollowsTheThemeLive() {
        await("8 hymns. A familiar place to sing, prepare and return.")
        navigate("Settings")
        tap("Dark")
        assertEquals("dark", app.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("theme_mode", null))
        assertFalse(lightBars())
        tap("Light")
        assertTrue(lightBars())
    }

    @Test fun homeShowsPersonalCardsAndOpensSearchSheetMusicAndTheLastHymn() {
        await("What shall we sing?")
        runBlocking {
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
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        navigate("Hymn library")
        tap("Holy, Holy, Holy")
        await("Holy, holy, holy! Lord God Almighty!", substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onAllNodesWithText("Holy, holy, holy! Lord God Almighty!", substring = true)[0].fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        assertEquals(FontFamily.SansSerif, layouts[0].layoutInput.style.fontFamily)
        assertEquals(30.sp, layouts[0].layoutInput.style.fontSize)
    }
}
