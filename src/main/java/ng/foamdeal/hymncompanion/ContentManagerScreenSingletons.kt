/*
 * Keeps text for the content manager screen as reusable composable lambdas: four RowScope labels
 * for buttons and one LazyItemScope item that shows the offline introduction as a heading stacked
 * above body text.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val pauseDownloadsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Pause downloads")
}

internal val stopAutomaticDownloadsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Stop automatic downloads")
}

internal val importApkLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Import an existing APK")
}

/**
 * The receiver is LazyItemScope, so this is meant as a lazy list item's content, not a row slot;
 * the two texts are spaced 8 dp apart.
 */
internal val offlineIntroItem: @Composable LazyItemScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "Take your hymnbook offline",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // The body is fixed copy and reads no download state.
        Text(
            text = "Lyrics are always offline. Select Notes in any hymn and its scores download automatically, appearing page by page. Every saved page stays on this device.",
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Retry")
}
