/*
 * Imports sheet music from an APK the user picks. While holding the bulk mutex, it copies the
 * content URI into a temporary file in the content directory, reporting throttled progress. It
 * then extracts scores from that file, deletes the copy, and reports a final message. The copy
 * loop checks for cancellation on each read and stops once MAX_IMPORT_BYTES is exceeded.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun runImportFromApk(context: Context, uri: Uri) {
    ScoreContent.initialize(context)
    // Holding bulkMutex keeps this import from running alongside any other code that holds the
    // same lock.
    ScoreContent.bulkMutex.withLock {
        val appContext = context.applicationContext
        val sourceFile = File(ScoreContent.contentDirectory(appContext), "import.apk.part")
        ScoreContent.report("Reading your existing APK", null, true)
        try {
            // Copy the selected APK into a temporary file, reporting progress at most every 250 ms
            (appContext.contentResolver.openInputStream(uri)
                ?: throw FileNotFoundException("The selected APK could not be opened")).use { input ->
                sourceFile.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var bytes = 0L
                    // Starting at 0 means the first chunk read always triggers a progress report.
                    var lastReport = 0L
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytes += read
                        // The size is checked before each write, so the temporary file never holds
                        // more than the limit.
                        if (bytes > ScoreContent.MAX_IMPORT_BYTES) throw IOException("The selected APK is larger than the supported 512 MB limit")
                        output.write(buffer, 0, read)
                        if (System.currentTimeMillis() - lastReport > 250) {
                            ScoreContent.report("Reading your existing APK: ${ScoreContent.megabytes(bytes)} MB", null, true)
                            lastReport = System.currentTimeMillis()
                        }
                    }
                    // Forces the copied bytes to storage before extraction reads the file.
                    output.fd.sync()
                }
            }
            ScoreContent.extractScores(appContext, sourceFile)
        } finally {
            // The temporary copy is removed whether the copy or extraction succeeds, fails or is
            // cancelled.
            sourceFile.delete()
        }
        // The message depends on whether the downloaded count now equals the total count.
        ScoreContent.report(
            if (ScoreContent.state.value.downloadedCount == ScoreContent.state.value.totalCount) "All sheet music is ready offline"
            else "Imported available sheet music. You can download the remaining pages.",
            1f,
            true
        )
    }
}
