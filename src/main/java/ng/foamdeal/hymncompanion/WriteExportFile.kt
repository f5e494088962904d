/*
 * Hands exported JSON to SharingSupport.writeJson to write at the given URI.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.net.Uri

suspend fun writeExportFile(context: Context, uri: Uri, json: String) {
    SharingSupport.writeJson(context, uri, json)
}
