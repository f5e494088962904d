/*
 * Shows an update-check dialog whose whole state is one outcome value that produceState fills by
 * calling AppUpdates.check(). The outcome is null while a check runs, then a success Result
 * holding an optional update, or a failure Result. The title, body and buttons each test that
 * value in the same order: checking, failed, newer version found, up to date. The confirm button
 * either opens the update's URL, reruns the check by bumping checkId, or closes the dialog.
 */
package ng.foamdeal.hymncompanion

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException

/** Checks once when the dialog opens, then lets the user retry. */
@Composable
fun UpdateDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    var checkId by remember { mutableIntStateOf(0) }
    // Keyed on checkId, so incrementing it cancels any running check and starts a new one.
    val outcome by produceState<Result<AvailableUpdate?>?>(null, checkId) {
        // Resetting to null on each restart brings the spinner back during a retry instead of
        // leaving the previous failure on screen.
        value = null
        try {
            value = Result.success(AppUpdates.check())
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, when the dialog leaves composition or checkId
            // changes, is not recorded as a failed check.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failure Result, which shows "Unable to check" with a
            // "Try again" button.
            value = Result.failure(e)
        }
    }
    // Copied into a local val so the branches below can smart-cast it, which the delegated
    // property does not allow.
    val current = outcome
    // Null while checking, on failure, and when the check found no update, so newerAvailable is
    // false in all three cases.
    val update = current?.getOrNull()
    // Version code of this build
    val newerAvailable = update != null &&
        update.code > 6

    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(
                when {
                    current == null -> "Checking for updates"
                    current.isFailure -> "Unable to check"
                    newerAvailable -> "Version ${update!!.version} is available"
                    else -> "You're up to date"
                },
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                when {
                    current == null -> {
                        CircularProgressIndicator(Modifier.size(28.dp))
                        Text("Looking for the latest Hymn Companion release.")
                    }
                    current.isFailure -> {
                        Text("Connect to the internet and try again. Your offline hymns remain available.")
                    }
                    newerAvailable -> {
                        // Bytes are shown as megabytes with one decimal, so 12,345,678 bytes reads
                        // "12.3". Locale.ROOT keeps the decimal point regardless of device locale.
                        Text(
                            "Download size: ${"%.1f".format(Locale.ROOT, update!!.bytes / 1_000_000.0)} " +
                                "MB. Your saved hymns, scores and recordings stay on this " +
                                "device when you install the update.",
                        )
                        if (update.notes.isNotBlank()) Text(update.notes)
                    }
                    else -> {
                        Text(
                            "You're using Hymn Companion 0.4.1. " +
                                "Downloaded sheet music is kept separately, so future app updates stay small.",
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        newerAvailable -> {
                            // Hands the URL to whichever activity handles ACTION_VIEW, then closes
                            // the dialog.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update!!.url)))
                            onClose()
                        }
                        current?.isFailure == true -> checkId++
                        else -> onClose()
                    }
                },
            ) {
                Text(
                    when {
                        newerAvailable -> "Download update"
                        current?.isFailure == true -> "Try again"
                        else -> "Done"
                    },
                )
            }
        },
        dismissButton = {
            if (newerAvailable || current?.isFailure == true) {
                // Shown only when the confirm button does something other than closing.
                TextButton(onClick = onClose) {
                    Text("Close")
                }
            }
        },
    )
}
