/*
 * Fetches a small JSON description of the latest release and turns it into an AvailableUpdate.
 * check runs on the IO dispatcher and makes one uncached request. It reads at most 32 KiB of the
 * response body and passes the text to parse. Non-200 responses raise IOException. Content that
 * fails parse's rules raises IllegalArgumentException through require, and a missing field raises
 * JSONException from the getters.
 */
package ng.foamdeal.hymncompanion

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdates {
    private const val LATEST_URL = "https://hymnal.example/hymn/latest.json"
    const val DOWNLOAD_URL = "https://hymnal.example/hymn/download"
    /**
     * The upper limit for the declared update size, 536,870,912 bytes (512 MiB).
     */
    private const val MAX_BYTES = 512L * 1024L * 1024L

    /**
     * The checks run in a fixed order: hymnbook id, then numeric and name fields, then the
     * download location, then the hash format. The first failing check decides the message the
     * caller sees.
     */
    fun parse(json: String): AvailableUpdate {
        val root = JSONObject(json)
        require(root.getString("libraryId") == "favorite-songs-of-the-church") { "This update is for another hymnbook" }
        val code = root.getInt("versionCode")
        val bytes = root.getLong("bytes")
        val version = root.getString("versionName")
        // The version code must be positive, the byte count must be between 1 and 512 MiB, and the
        // version name must be 1 to 32 characters long.
        require(code > 0 && bytes in 1L..MAX_BYTES && version.length in 1..32) { "Invalid update information" }
        require(root.getString("downloadUrl") == DOWNLOAD_URL) { "Unrecognized download location" }
        require(Regex("[0-9a-f]{64}").matches(root.getString("sha256"))) { "Incomplete update information" }
        // optString yields an empty string when notes is absent, and take cuts longer notes to
        // 1,200 characters.
        val notes = root.optString("notes").take(1_200)
        return AvailableUpdate(
            code = code,
            version = version,
            url = DOWNLOAD_URL,
            bytes = bytes,
            notes = notes,
        )
    }

    /**
     * Redirects are not followed, so a 3xx answer is a non-200 response and ends in the
     * IOException below.
     */
    suspend fun check(): AvailableUpdate = withContext(Dispatchers.IO) {
        val connection = (URL(LATEST_URL).openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Update information is temporarily unavailable")
            }
            val response = connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The size limit is checked before each write. For example, 30,000 bytes
                    // already held plus a 4,096-byte read gives 34,096, which exceeds 32,768 and
                    // aborts.
                    require(out.size() + read <= 32 * 1024) { "Update information is too large" }
                    out.write(buffer, 0, read)
                }
                // Decoding happens only after every chunk is collected, so a multibyte UTF-8
                // character split across two reads still decodes correctly.
                out.toByteArray().toString(Charsets.UTF_8)
            }
            parse(response)
        } finally {
            // Disconnecting in finally releases the connection even when parse or the size check
            // throws.
            connection.disconnect()
        }
    }
}
