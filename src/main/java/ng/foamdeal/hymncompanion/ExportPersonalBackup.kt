/*
 * Builds a personal backup, writes it to the uri on the IO dispatcher, then confirms with a
 * snackbar.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportPersonalBackup(
    personal: PersonalLibrary,
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
) {
    val backup = personal.exportBackup()
    withContext(Dispatchers.IO) { writeExportFile(context, uri, backup) }
    // Not reached if the write throws.
    snackbar.showSnackbar("Personal backup saved")
}
