package ng.foamdeal.hymncompanion

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not part of the suite): `mvn test -Dtest=AppStart` starts the stand-in and the app,
 * saves the first screen as target/first-screen.png and prints the texts on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test fun start() {
        await("What shall we sing?")
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(window, bitmap, { copied = true }, Handler(Looper.getMainLooper()))
        compose.waitUntil(10_000) { copied }
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().filter { it.boundsInRoot.right > 0 && it.boundsInRoot.top < bitmap.height }
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
    }
}
