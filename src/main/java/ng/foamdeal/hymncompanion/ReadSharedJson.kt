/*
 * Reads JSON from a shared file's uri; any other share kind fails the cast.
 */
package ng.foamdeal.hymncompanion

import android.content.Context

suspend fun readSharedJson(context: Context, shared: IncomingShare): String =
    SharingSupport.readJson(context, (shared as IncomingFile).uri)
