/*
 * Holds the reader screen's fixed icons and text labels as composable lambdas in top-level values,
 * so each is built once when the file loads and every caller gets the same instance rather than a
 * new lambda per composition. Icon values pass an AppIcon entry to HymnIcon. Label values draw
 * Text, and those with a RowScope receiver fit slots typed RowScope.() -> Unit.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

internal val chevronLeftIcon: @Composable () -> Unit = {
    HymnIcon(
        icon = AppIcon.ChevronLeft
    )
}

internal val chevronRightIcon: @Composable () -> Unit = {
    HymnIcon(
        icon = AppIcon.ChevronRight
    )
}

/**
 * Uses the same Close icon as closeIcon below, but the size modifier fixes it at 16 dp square.
 */
internal val closeIconSized: @Composable () -> Unit = {
    HymnIcon(
        icon = AppIcon.Close,
        modifier = Modifier.size(16.dp)
    )
}

/**
 * The labelSmall style is read from MaterialTheme, so this label follows the theme's typography.
 */
internal val reconstructedReviewLabel: @Composable RowScope.() -> Unit = {
    Text("Reconstructed score · review", style = MaterialTheme.typography.labelSmall)
}

internal val textUnderReviewLabel: @Composable RowScope.() -> Unit = {
    Text("Text under review", style = MaterialTheme.typography.labelSmall)
}

internal val backToLibraryLabel: @Composable RowScope.() -> Unit = {
    Text("Back to library")
}

internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
}

internal val readingToolsLabel: @Composable () -> Unit = {
    Text("Reading tools")
}

/**
 * Each font option's label is drawn in the family it names, so the text previews that choice.
 */
internal val serifLabel: @Composable () -> Unit = {
    Text("Serif", fontFamily = FontFamily.Serif)
}

internal val sansSerifLabel: @Composable () -> Unit = {
    Text("Sans serif", fontFamily = FontFamily.SansSerif)
}

internal val previousHymnLabel: @Composable RowScope.() -> Unit = {
    Text("Previous hymn")
}

internal val nextHymnLabel: @Composable RowScope.() -> Unit = {
    Text("Next hymn")
}

internal val previousPageLabel: @Composable RowScope.() -> Unit = {
    Text("Previous page")
}

internal val nextPageLabel: @Composable RowScope.() -> Unit = {
    Text("Next page")
}

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
}

internal val closeIcon: @Composable () -> Unit = {
    HymnIcon(
        icon = AppIcon.Close
    )
}

/**
 * The tint is read from the color scheme at composition time, so it tracks the active theme's
 * primary color.
 */
internal val checkIcon: @Composable () -> Unit = {
    HymnIcon(
        icon = AppIcon.Check,
        tint = MaterialTheme.colorScheme.primary
    )
}
