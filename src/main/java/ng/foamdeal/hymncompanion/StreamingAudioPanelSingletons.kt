/*
 * Holds ready-made composable lambdas that supply the text, and in one case an icon, for the
 * buttons, menus and confirmation dialogs of a streaming audio panel. Because they are vals on an
 * object, each lambda is created once and the same instance is passed on every recomposition. Most
 * take a RowScope receiver so they fit button-style content slots. The dialog titles, dialog
 * bodies and the whole-hymn label are plain composables for slots that expect no receiver.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal object StreamingAudioPanelSingletons {
    /**
     * A single line with ellipsis keeps the long credits text from wrapping and pushing other
     * items out of a narrow row.
     */
    internal val creditsLabel: @Composable RowScope.() -> Unit = {
          Text(text = "TIGER / DiffSinger · Credits",
               maxLines = 1,
               overflow = TextOverflow.Ellipsis,
               style = MaterialTheme.typography.bodySmall)
        }

    internal val closePanelLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Close")
        }

    internal val allVoicesLabel: @Composable RowScope.() -> Unit = {
          Text(text = "All")
        }

    /**
     * The chevron follows the word in the same row, with a 4 dp gap and a 16 dp size.
     */
    internal val soloMenuLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Solo")
          HymnIcon(icon = AppIcon.ChevronDown,
                   modifier = Modifier.padding(start = 4.dp).size(16.dp))
        }

    /**
     * This label has no RowScope receiver, unlike its neighbours, so it can only be passed where a
     * plain composable is expected.
     */
    internal val wholeHymnLabel: @Composable () -> Unit = {
          Text(text = "Whole hymn")
        }

    /**
     * The label uses the Unicode minus sign rather than an ASCII hyphen, so it matches the width
     * of the plus in skipForwardLabel.
     */
    internal val skipBackLabel: @Composable RowScope.() -> Unit = {
          Text(text = "−10 s")
        }

    internal val skipForwardLabel: @Composable RowScope.() -> Unit = {
          Text(text = "+10 s")
        }

    internal val removeOfflineCopyLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Remove offline copy")
        }

    internal val saveOfflineLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Save this mix offline")
        }

    internal val reconnectPlayerLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Reconnect player")
        }

    internal val useRecordingLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Use my recording")
        }

    /**
     * This has the same text as confirmRemoveSavedLabel but is a separate instance, so either
     * dialog's wording can change without affecting the other.
     */
    internal val confirmRemoveCopyLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Remove")
        }

    internal val cancelRemoveCopyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * The title and body are plain composables, and removeSavedTitle and removeSavedText follow
     * the same pattern.
     */
    internal val removeCopyTitle: @Composable () -> Unit = {
        Text(text = "Remove offline copy?")
    }

    internal val removeCopyText: @Composable () -> Unit = {
        Text(text = "You can still stream this mix and save it again later.")
    }

    internal val clearTemporaryAudioLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Clear temporary audio")
    }

    internal val removeSavedMixesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove saved mixes")
    }

    internal val confirmRemoveSavedLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    internal val cancelRemoveSavedLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val removeSavedTitle: @Composable () -> Unit = {
        Text(text = "Remove saved audio?")
    }

    internal val removeSavedText: @Composable () -> Unit = {
        Text(text = "Downloaded voice mixes will need a connection to play again. Your own attached recordings are kept.")
    }

}
