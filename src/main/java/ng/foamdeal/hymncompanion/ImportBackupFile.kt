/*
 * Reads JSON text from the uri on the IO dispatcher and publishes it through pendingImport.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importBackupFile(
    context: Context,
    uri: Uri,
    pendingImport: MutableState<String?>,
) {
    val json = withContext(Dispatchers.IO) { SharingSupport.readJson(context, uri) }
    // Left unchanged if the read throws.
    pendingImport.value = json
}
