package ng.foamdeal.hymncompanion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StandIn
import stubs.routeExampleHosts

/**
 * Starts the stand-in on a fresh copy of stubs/data with the app's example hosts pointed
 * at it, clears the app's process-wide singletons (a Robolectric sandbox outlives one test), then
 * starts MainActivity.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    val data: File = Files.createTempDirectory("stand-in").toFile().also { File("stubs/data").copyRecursively(it) }
    val standIn = StandIn(data)
    val app: Context get() = ApplicationProvider.getApplicationContext()

    init {
        routeExampleHosts { standIn.port }
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        field(HymnRepository::class.java, "instance").set(null, null)
        field(PersonalLibrary::class.java, "instance").set(null, null)
        listOf("initialized" to false, "lastAttempt" to 0L, "catalogueEtag" to null, "streamCache" to null)
            .forEach { (name, value) -> field(AudioLibrary::class.java, name).set(null, value) }
        @Suppress("UNCHECKED_CAST")
        (field(AudioLibrary::class.java, "mutable").get(null) as MutableStateFlow<AudioLibraryState>).value = AudioLibraryState()
        ScoreContent.mutablePages.value = emptyMap()
        ScoreContent.mutableState.value = ScoreContentState()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stopStandIn() = standIn.stop()

    /** Waits until [text] shows (the library loads off the main thread), scrolls to it and taps it. */
    fun tap(text: String, substring: Boolean = false) {
        await(text, substring)
        compose.onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Waits until [text] is composed, scrolling lazy lists towards it. */
    fun await(text: String, substring: Boolean = false, timeout: Long = 10_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any {
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(hasText(text, substring)) }.isSuccess
            }
    }

    fun shows(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring)

    /** Opens [item] from the navigation drawer. */
    fun navigate(item: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Open menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Open menu")[0].performClick()
        // The drawer is composed after the screen, so its item is the last node with the label.
        compose.onAllNodesWithText(item).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Answers the document picker the app just launched with [uri]. */
    fun pick(uri: Uri) {
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }
}
