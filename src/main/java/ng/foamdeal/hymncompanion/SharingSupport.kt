/*
 * Builds and reads the links, plain text, JSON files and QR codes that move hymns and service
 * plans between devices, and shows a dialog for one QR payload. On the way out, shareReference and
 * shareText build text ending in a reference link and pass it to sharePlainText; shareJson writes
 * a cache file and shares it through a FileProvider; serviceQrUri packs a service file into a
 * deflated Base64 link that qrBitmap draws. On the way in, parseIncoming turns send or view
 * intents into a file or a link, and parseLink rebuilds a full version-2 service file from a
 * packed link. Byte reads go through readLimited and decodeUtf8.
 */
package ng.foamdeal.hymncompanion

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import org.json.JSONArray
import org.json.JSONObject

object SharingSupport {
    const val LIBRARY_ID = "favorite-songs-of-the-church"
    /**
     * Equals 2 × 1024 × 1024. It is the byte cap for shared text, exports, file reads and inflated
     * link data; parseIncoming compares it against a character count instead.
     */
    const val MAX_JSON_BYTES = 2_097_152
    /**
     * Caps the whole incoming link string before parseLink decodes anything.
     */
    private const val MAX_INCOMING_LINK_CHARACTERS = 8_192
    /**
     * Checked both on the finished service link and again before drawing, so an oversized payload
     * fails in either place.
     */
    const val MAX_QR_CHARACTERS = 1_800

    /**
     * Allows 1 to 100 letters, digits, underscores or hyphens, so an id can sit in a URI path
     * segment without escaping; outgoing references, hymn links and service-link items all use it.
     */
    private val hymnIdPattern = Regex("[A-Za-z0-9_-]{1,100}")

    fun referenceUri(hymnId: String): String {
        require(hymnIdPattern.matches(hymnId)) { "Invalid hymn reference." }
        return Uri.Builder().scheme("hymncompanion").authority("hymn").appendPath(hymnId)
            .appendQueryParameter("library", LIBRARY_ID).build().toString()
    }

    /**
     * The reference link is built before the chooser opens, so a bad id throws and nothing is
     * shared.
     */
    fun shareReference(context: Context, hymn: HymnSummary) {
        sharePlainText(
            context,
            "Hymn ${hymn.number}",
            "${hymn.number} · ${hymn.title}\nFavorite Songs of the Church\n${referenceUri(hymn.id)}\nOpen with Hymn Companion; the hymn works offline.",
        )
    }

    fun shareText(context: Context, hymn: Hymn) {
        // Puts a blank line before each page, a section heading only when it is not blank, and
        // extra-voice lines under their own heading; the reference link comes last so
        // parseIncoming can find it.
        val text = buildString {
            append(hymn.summary.number).append(" · ").append(hymn.summary.title).append("\nFavorite Songs of the Church\n")
            hymn.pages.forEach { page ->
                append('\n')
                if (page.section.isNotBlank()) append(page.section).append('\n')
                page.lines.forEach { append(it).append('\n') }
                if (page.additionalVoice.isNotEmpty()) {
                    append("Additional voice\n")
                    page.additionalVoice.forEach { append(it).append('\n') }
                }
            }
            append('\n').append(referenceUri(hymn.summary.id))
        }
        sharePlainText(context, "Hymn ${hymn.summary.number}", text)
    }

    fun sharePlainText(context: Context, title: String, text: String) {
        // The limit counts UTF-8 bytes, so text with multi-byte characters reaches it with fewer
        // characters.
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES) { "This text is too large to share." }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        launchChooser(context, intent, title)
    }

    fun shareJson(context: Context, title: String, fileName: String, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_JSON_BYTES) { "This export is too large." }
        // Parsing only validates: malformed JSON throws JSONException before any file is written.
        JSONObject(json)
        val directory = File(context.cacheDir, "shared_exports")
        // mkdirs returns false when the folder already exists, so isDirectory accepts that case;
        // anything else throws IllegalStateException.
        check(directory.mkdirs() || directory.isDirectory)
        // Files last changed more than seven days (604,800,000 ms) ago are deleted on every share;
        // listFiles can return null, hence the safe calls.
        val expiryMilliseconds = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L
        directory.listFiles()?.filter { it.isFile && it.lastModified() < expiryMilliseconds }?.forEach { it.delete() }
        // For example, Sunday Service.json becomes Sunday-Service; a blank result falls back to
        // the default name.
        val safeName = fileName.removeSuffix(".json")
            .replace(Regex("[^A-Za-z0-9_-]"), "-")
            .take(70)
            .ifBlank { "hymn-companion" }
        // Eight characters of a random UUID keep repeated shares of the same name from overwriting
        // each other.
        val targetName = "$safeName-${UUID.randomUUID().toString().take(8)}.json"
        val target = File(directory, targetName)
        target.outputStream().use { it.write(bytes) }
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths set up
        // for this provider authority.
        val uri = FileProvider.getUriForFile(context, "ng.foamdeal.hymncompanion.files", target)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_STREAM, uri)
            // The ClipData and the read flag together let the receiving app open the content URI.
            clipData = ClipData.newRawUri(title, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        launchChooser(context, intent, title)
    }

    private fun launchChooser(context: Context, send: Intent, title: String) {
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent.createChooser(send, title).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /**
     * Accepts only content URIs and a maxBytes within 1 to MAX_JSON_BYTES. It then reads with the
     * byte cap, rejects invalid UTF-8, and parses once only to validate. The original text is
     * returned unchanged.
     */
    fun readJson(context: Context, uri: Uri, maxBytes: Int = MAX_JSON_BYTES): String {
        require(uri.scheme == "content") { "Choose a document from the file picker." }
        require(maxBytes in 1..MAX_JSON_BYTES)
        val bytes = context.contentResolver.openInputStream(uri)?.use {
            readLimited(it, maxBytes)
        } ?: error("This document could not be opened.")
        val json = decodeUtf8(bytes)
        JSONObject(json)
        return json
    }

    fun writeJson(context: Context, uri: Uri, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        require(uri.scheme == "content") { "Choose a document from the file picker." }
        require(bytes.size <= MAX_JSON_BYTES) { "This export is too large." }
        JSONObject(json)
        // The wt mode truncates, so a shorter export leaves no old bytes at the end of the
        // document.
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
            ?: error("This document could not be saved.")
    }

    /**
     * Accepts only a version 1 or 2 service file for this library. It keeps each item's hymnId,
     * section, notes and sectionId, plus the name, sections and templateId, then compresses them
     * into a version-2 link.
     */
    fun serviceQrUri(json: String): String {
        val rawJson = json.toByteArray(Charsets.UTF_8)
        require(rawJson.size <= MAX_JSON_BYTES) { "This service is too large." }
        val file = JSONObject(json)
        require(file.optString("libraryId") == LIBRARY_ID) { "This service belongs to a different hymnbook." }
        require(file.optString("format") == "hymn-companion-service" && file.optInt("version") in 1..2) { "This service format is not supported." }
        val service = file.getJSONObject("service")
        val compactItems = JSONArray()
        val items = service.getJSONArray("items")
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            // The order here is the positional order parseLink reads for version 2: hymn id,
            // section, notes, section id. Item ids are dropped, and the receiver assigns new ones.
            val compactItem = JSONArray()
                .put(item.getString("hymnId"))
                .put(item.optString("section"))
                .put(item.optString("notes"))
                .put(item.optString("sectionId"))
            compactItems.put(compactItem)
        }
        val compact = JSONObject()
            .put("libraryId", LIBRARY_ID)
            .put("name", service.getString("name"))
            .put("items", compactItems)
            .put("sections", service.optJSONArray("sections") ?: JSONArray())
            .put("templateId", service.optString("templateId"))
        val compressed = ByteArrayOutputStream().also {
            DeflaterOutputStream(it).use { output -> output.write(compact.toString().toByteArray(Charsets.UTF_8)) }
        }.toByteArray()
        // URL-safe, unwrapped and unpadded output holds only A-Z, a-z, 0-9, underscore and hyphen,
        // which is exactly what parseLink's data check allows.
        val encoded = Base64.encodeToString(compressed, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val qr = "hymncompanion://service?library=$LIBRARY_ID&v=2&data=$encoded"
        // The limit is applied after compression and encoding, to the full link string.
        require(qr.length <= MAX_QR_CHARACTERS) { "This service is too large for a readable QR code. Share its file instead." }
        return qr
    }

    /**
     * Returns null for intents this code does not handle; it throws IllegalArgumentException for a
     * shared file that is not a content URI or for oversized text.
     */
    fun parseIncoming(intent: Intent?): IncomingShare? {
        if (intent == null) return null
        if (intent.action == Intent.ACTION_SEND) {
            // An attached stream wins over any text in the same intent.
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { stream ->
                require(stream.scheme == "content") { "This shared file cannot be opened." }
                return IncomingFile(stream)
            }
            val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
            require(text.length <= MAX_JSON_BYTES) { "This shared message is too large." }
            val match = Regex("hymncompanion://[^\\s]+").find(text) ?: return null
            return parseLink(Uri.parse(match.value))
        }
        if (intent.action != Intent.ACTION_VIEW) return null
        val data = intent.data ?: return null
        // Non-content data goes to parseLink, which returns null when the scheme is not
        // hymncompanion.
        if (data.scheme == "content") return IncomingFile(data)
        return parseLink(data)
    }

    fun parseLink(uri: Uri): IncomingShare? {
        if (uri.scheme != "hymncompanion") return null
        require(uri.toString().length <= MAX_INCOMING_LINK_CHARACTERS) { "This shared link is too large." }
        require(uri.getQueryParameter("library") == LIBRARY_ID) { "This link belongs to a different hymnbook." }
        return when (uri.host) {
            "hymn" -> uri.pathSegments.singleOrNull().orEmpty().takeIf { hymnIdPattern.matches(it) }?.let(::IncomingHymn)
                ?: throw IllegalArgumentException("This hymn reference is invalid.")
            "service" -> {
                val version = uri.getQueryParameter("v")
                // Version 1 items carry three entries and version 2 items carry four, the last
                // being the section id.
                require(version in listOf("1", "2")) { "This service link needs a newer version of Hymn Companion." }
                val encoded = uri.getQueryParameter("data") ?: error("This service link is incomplete.")
                require(Regex("[A-Za-z0-9_-]+").matches(encoded)) { "This service link is invalid." }
                val compressed = Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                // Inflated output is capped, so a small link cannot expand past MAX_JSON_BYTES in
                // memory.
                val json = InflaterInputStream(ByteArrayInputStream(compressed)).use {
                    decodeUtf8(readLimited(it, MAX_JSON_BYTES))
                }
                val service = JSONObject(json)
                require(service.optString("libraryId") == LIBRARY_ID) { "This service belongs to a different hymnbook." }
                val items = service.getJSONArray("items")
                require(items.length() <= 1_000) { "This service contains too many hymns." }
                val compactItems = JSONArray()
                for (index in 0 until items.length()) {
                    val item = items.getJSONArray(index)
                    require(item.length() == (if (version == "2") 4 else 3) &&
                        hymnIdPattern.matches(item.getString(0))) { "This service contains an invalid hymn." }
                    // Each item gets a fresh random id, because the packed form carries none.
                    compactItems.put(JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("hymnId", item.getString(0))
                        .put("section", item.getString(1))
                        .put("notes", item.getString(2))
                        .put("sectionId", if (version == "2") item.getString(3) else ""))
                }
                // createdAt is the time of import. Version 1 links get empty sections and
                // templateId.
                val incoming = JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("name", service.getString("name"))
                    .put("createdAt", System.currentTimeMillis())
                    .put("items", compactItems)
                    .put("sections", if (version == "2") service.getJSONArray("sections") else JSONArray())
                    .put("templateId", if (version == "2") service.optString("templateId") else "")
                // Wraps the result in the same version-2 file layout that serviceQrUri accepts, so
                // an imported service can be shared again.
                val file = JSONObject()
                    .put("format", "hymn-companion-service")
                    .put("version", 2)
                    .put("libraryId", LIBRARY_ID)
                    .put("service", incoming)
                IncomingService(file.toString())
            }
            else -> error("This Hymn Companion link is not supported.")
        }
    }

    /**
     * Encodes UTF-8 text at error-correction level M with a four-module margin; size must be 256
     * to 2048 pixels.
     */
    fun qrBitmap(text: String, size: Int = 720): Bitmap {
        require(text.length <= MAX_QR_CHARACTERS) { "This service is too large for a readable QR code. Share its file instead." }
        require(size in 256..2_048)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 4,
        ))
        // Pixels fill row by row: index = y × size + x, so at size 720 index 721 is x 1, y 1.
        val pixels = IntArray(size * size) { index ->
            if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    private fun readLimited(input: InputStream, maximumBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            // Checked before writing each chunk. With a 10,000-byte cap and two 8,192-byte reads,
            // the second gives 16,384 and throws.
            require(output.size() + read <= maximumBytes) { "This file is too large to import." }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * REPORT makes bad byte sequences throw CharacterCodingException instead of being replaced
     * silently.
     */
    private fun decodeUtf8(bytes: ByteArray): String = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
}

@Composable
fun QrShareDialog(title: String, payload: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on payload, so the bitmap is rebuilt only when the payload changes; runCatching keeps
    // any failure for the text below.
    val qrImage = remember(payload) { runCatching { SharingSupport.qrBitmap(payload) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            qrImage.getOrNull()?.let {
                // Shown only when the QR code was built; it shares the payload itself as plain
                // text.
                TextButton(onClick = { SharingSupport.sharePlainText(context, title, payload) }) {
                    Text("Share")
                }
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                qrImage.getOrNull()?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "QR code for $title",
                        modifier = Modifier.fillMaxWidth().sizeIn(maxHeight = 360.dp)
                    )
                    Text(
                        "Scan on another device with Hymn Companion installed. The shared hymn or service opens offline.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                } ?: Text(qrImage.exceptionOrNull()?.message ?: "This QR code could not be created.")
            }
        }
    )
}
