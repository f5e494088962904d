// Stand-in for the app's content, audio-catalogue and update servers (content.example,
// library.example, hymnal.example, audio.example), used by the tests and the start. It serves the
// files of one folder over plain HTTP on 127.0.0.1; routeExampleHosts sends the app's
// https://*.example addresses to it. stubs/make_data.py fills stubs/data with what the app fetches.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.function.IntSupplier

/** Serves GET and HEAD of /<path> from root/<path>, with ranges and ETags. */
class StandIn(val root: File) {
    /** Request paths in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** Path to the last Range header received for it. */
    val lastRange = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { task -> Thread(task, "stand-in").apply { isDaemon = true } }
        createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
        start()
    }

    val port: Int = server.address.port

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path)
        exchange.requestHeaders.getFirst("Range")?.let { lastRange[path] = it }
        val head = exchange.requestMethod == "HEAD"
        val base = root.canonicalFile
        val file = File(base, path.trimStart('/')).canonicalFile
        if (exchange.requestMethod != "GET" && !head) return exchange.reply(405, null, head)
        if (".." in path.split('/') || !file.path.startsWith(base.path + File.separator) || !file.isFile) {
            return exchange.reply(404, null, head)
        }
        val size = file.length()
        val tag = "\"" + file.inputStream().use(::sha256) + "\""
        val headers = exchange.responseHeaders
        headers.set("ETag", tag)
        headers.set("Accept-Ranges", "bytes")
        headers.set("Content-Type", contentType(file))
        val ifNoneMatch = exchange.requestHeaders.getFirst("If-None-Match")
        if (ifNoneMatch != null && ifNoneMatch.split(',').any { it.trim() == tag || it.trim() == "*" }) {
            return exchange.reply(304, null, head)
        }
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (range == null) return exchange.reply(200, file.slice(0, size), head, size)
        val (first, last) = range.destructured
        val start = if (first.isEmpty()) (size - (last.toLongOrNull() ?: 0)).coerceAtLeast(0) else first.toLong()
        val end = if (first.isEmpty() || last.isEmpty()) size - 1 else minOf(last.toLong(), size - 1)
        if (start >= size || end < start) {
            headers.set("Content-Range", "bytes */$size")
            return exchange.reply(416, null, head)
        }
        headers.set("Content-Range", "bytes $start-$end/$size")
        exchange.reply(206, file.slice(start, end + 1 - start), head, end + 1 - start)
    }

    private fun HttpExchange.reply(code: Int, body: InputStream?, head: Boolean, length: Long = 0) {
        if (body == null || head || code == 304) {
            if (code != 304) responseHeaders.set("Content-Length", (if (body == null) 0 else length).toString())
            body?.close()
            sendResponseHeaders(code, -1)
            return
        }
        body.use { input ->
            sendResponseHeaders(code, if (length == 0L) -1 else length)
            responseBody.use { input.copyTo(it) }
        }
    }

    private fun File.slice(start: Long, count: Long): InputStream =
        FileInputStream(this).apply { skipNBytes(start) }.let { BoundedStream(it, count) }

    private class BoundedStream(private val source: InputStream, private var left: Long) : InputStream() {
        override fun read(): Int = if (left <= 0) -1 else source.read().also { if (it >= 0) left-- }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (left <= 0) return -1
            return source.read(buffer, offset, minOf(length.toLong(), left).toInt()).also { if (it > 0) left -= it }
        }
        override fun close() = source.close()
    }

    private companion object {
        fun sha256(input: InputStream): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        fun contentType(file: File): String {
            // Mix files keep the app's .m4a names but may hold WAV data (no AAC decoder in tests).
            val riff = file.length() >= 12 && file.inputStream().use { String(it.readNBytes(12), Charsets.ISO_8859_1) }
                .let { it.startsWith("RIFF") && it.endsWith("WAVE") }
            if (riff) return "audio/wav"
            return when (file.extension.lowercase()) {
                "json" -> "application/json"
                "png" -> "image/png"
                "m4a" -> "audio/mp4"
                "wav" -> "audio/wav"
                "apk" -> "application/vnd.android.package-archive"
                else -> "application/octet-stream"
            }
        }
    }
}

/**
 * Sends https://<anything>.example/... to http://127.0.0.1:<port()>/... (same path and query) for
 * the rest of the JVM; other https hosts and all other protocols keep the JDK's handlers. The
 * factory is installed once per JVM; each call replaces the port source, which is read as each
 * connection opens. The source is kept in the system properties (as a JDK type) so that classes
 * loaded again by another class loader, as in a second Robolectric sandbox, reach the same one.
 */
fun routeExampleHosts(port: () -> Int) {
    System.getProperties()[PORT_SOURCE] = IntSupplier { port() }
    // Built before the factory exists, so it keeps the JDK's own https handler for other hosts.
    val defaultHttps = URL("https://localhost/")
    try {
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") ExampleHosts(defaultHttps) else null }
    } catch (alreadySet: Error) {
        // A factory is already installed (by an earlier call); the new port source is used.
    }
}

private const val PORT_SOURCE = "stubs.standin.port-source"

private class ExampleHosts(private val defaultHttps: URL) : URLStreamHandler() {
    override fun getDefaultPort() = 443

    override fun openConnection(url: URL): URLConnection = openConnection(url, null)

    override fun openConnection(url: URL, proxy: Proxy?): URLConnection {
        if (!url.host.lowercase().endsWith(".example")) {
            val real = URL(defaultHttps, url.toExternalForm())
            return if (proxy == null) real.openConnection() else real.openConnection(proxy)
        }
        val port = (System.getProperties()[PORT_SOURCE] as IntSupplier).asInt
        return URL("http", "127.0.0.1", port, url.file).openConnection(Proxy.NO_PROXY)
    }
}
