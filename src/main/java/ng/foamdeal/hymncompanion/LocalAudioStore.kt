/*
 * Copies audio chosen through a content URI into app-private storage under a random name. For each
 * hymn and voice part, it keeps the file name, display name and duration as JSON in shared
 * preferences. attach writes and validates the new file and commits its entry before it deletes
 * the old file. On any failure, attach deletes the new copy and leaves the previous recording in
 * place. recording returns null for missing, malformed or orphaned entries, and remove clears the
 * entry before it deletes the file.
 */
package ng.foamdeal.hymncompanion

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONObject

class LocalAudioStore(private val context: Context) {
    private val preferences = context.getSharedPreferences("local_recordings", Context.MODE_PRIVATE)
    private val directory = File(context.filesDir, "recordings")

    private fun key(hymnId: String, part: String): String {
        // Throws IllegalArgumentException for IDs that are not 1 to 100 letters, digits,
        // underscores or hyphens, and for parts not in voiceParts.
        require(hymnId.matches(Regex("[A-Za-z0-9_-]{1,100}")) && part in voiceParts)
        return "$hymnId:$part"
    }

    /**
     * runCatching turns bad keys, malformed JSON and missing fields into null.
     */
    fun recording(hymnId: String, part: String): LocalRecording? = runCatching {
        val value = preferences.getString(key(hymnId, part), null) ?: return null
        val metadata = JSONObject(value)
        val file = metadata.getString("file")
        // Only UUID-shaped names ending in .audio are accepted, so a stored value cannot point
        // outside the recordings directory.
        require(file.matches(Regex("[a-f0-9-]{36}\\.audio")))
        LocalRecording(
            file,
            metadata.getString("name"),
            metadata.getLong("durationMs"),
        ).takeIf { recording -> file(recording).isFile }
    }.getOrNull()

    fun file(recording: LocalRecording) = File(directory, recording.fileName)

    fun attach(hymnId: String, part: String, uri: Uri): LocalRecording {
        require(uri.scheme == ContentResolver.SCHEME_CONTENT) {
            "Choose an audio file from the file picker."
        }
        val storeKey = key(hymnId, part)
        // mkdirs returns false if the directory already exists, so isDirectory covers that case.
        check(directory.mkdirs() || directory.isDirectory) { "Audio storage is unavailable." }
        // This is read before copying, so its file is deleted only after the new entry commits.
        val previous = recording(hymnId, part)
        val displayName = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }?.replace(Regex("[\\p{Cntrl}]"), " ")?.take(160)?.ifBlank { null } ?: "Local recording"
        val target = File(directory, UUID.randomUUID().toString() + ".audio")
        try {
            val stream = context.contentResolver.openInputStream(uri)
                ?: error("The selected audio file could not be opened.")
            stream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count == -1) break
                        copied += count
                        // The limit is checked before each write, so at most 256 MB reaches disk;
                        // a 300 MB stream fails once the total passes 268435456 bytes.
                        require(copied <= 256L * 1024 * 1024) { "Choose an audio file smaller than 256 MB." }
                        output.write(buffer, 0, count)
                    }
                    require(copied > 0) { "This audio file is empty." }
                    // Syncs to storage before the metadata is read and the entry is committed.
                    output.fd.sync()
                }
            }
            val retriever = MediaMetadataRetriever()
            val durationMilliseconds = try {
                retriever.setDataSource(target.path)
                check(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes") {
                    "This file has no playable audio. Try an MP3, M4A, WAV, or Ogg file."
                }
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?.takeIf { it > 0 }
                    ?: error("The duration of this recording could not be read.")
            } catch (exception: IllegalArgumentException) {
                throw IllegalArgumentException(
                    "This audio file could not be read. Try an MP3, M4A, WAV, or Ogg file.",
                    exception,
                )
            } finally {
                retriever.release()
            }
            val recording = LocalRecording(target.name, displayName, durationMilliseconds)
            // commit is synchronous and returns false on failure, which aborts before the old file
            // is touched.
            check(
                preferences.edit()
                    .putString(
                        storeKey,
                        JSONObject()
                            .put("file", recording.fileName)
                            .put("name", recording.displayName)
                            .put("durationMs", recording.durationMs)
                            .toString(),
                    )
                    .commit(),
            ) { "The recording could not be saved." }
            previous?.let(::file)?.delete()
            return recording
        } catch (exception: Exception) {
            // Deletes the partial or unused copy; the previous entry and file are left unchanged.
            target.delete()
            throw exception
        }
    }

    fun remove(hymnId: String, part: String) {
        val previous = recording(hymnId, part)
        check(preferences.edit().remove(key(hymnId, part)).commit()) {
            "The recording could not be removed."
        }
        // The file is deleted only after the entry's removal commits.
        previous?.let(::file)?.delete()
    }
}
