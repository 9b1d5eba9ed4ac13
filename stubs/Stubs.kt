package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.sin

/**
 * The one HTTPS server on 127.0.0.1:443 that stands in for the outside servers the app calls,
 * dispatching by Host to each stand-in. The JVM finds it through stubs/hosts
 * (-Djdk.net.hosts.file) and trusts its certificate, stubs/stubs.p12, as its trust store
 * (-Djavax.net.ssl.trustStore); the pom's surefire argLine sets both. [start] is called by each
 * test or run that needs the servers; the first call binds the port, and each call serves
 * through its own classes (Robolectric loads a copy per sandbox), so a test sees the state it set.
 */
object Stubs {
    private val hosts: Map<String, (HttpExchange) -> Unit> = mapOf(
        "radio-feed.example" to RadioFeedStub::handle,
        "router.project-osrm.org" to OsrmStub::handle,
        "photon.komoot.io" to GeocoderStub::photon,
        "nominatim.openstreetmap.org" to GeocoderStub::nominatim,
        "api.dropboxapi.com" to DropboxStub::api,
        "content.dropboxapi.com" to DropboxStub::content,
        "www.dropbox.com" to DropboxStub::authorize,
        "www.youtube.com" to YouTubeStub::handle,
        "i.ytimg.com" to YouTubeStub::thumbnail,
        "tile.openstreetmap.org" to TileStub::handle,
        "maps.app.goo.gl" to MapsStub::short,
        "goo.gl" to MapsStub::short,
        "www.google.com" to MapsStub::page,
        "maps.google.com" to MapsStub::page,
        "google.com" to MapsStub::page,
        "consent.google.com" to MapsStub::page,
    )

    @Synchronized
    fun start() {
        val props = System.getProperties()
        val server = props["stubs.server"] as HttpsServer? ?: HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
            val store = KeyStore.getInstance("PKCS12").apply { File("stubs/stubs.p12").inputStream().use { load(it, PASS) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS) }
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            executor = Executors.newCachedThreadPool { Thread(it, "stubs").apply { isDaemon = true } }
            start()
            props["stubs.server"] = this
        }
        try { server.removeContext("/") } catch (_: IllegalArgumentException) {}
        server.createContext("/") { ex ->
            try {
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                hosts[host]?.invoke(ex) ?: reply(ex, 404, "no stand-in for $host")
            } catch (e: Exception) {
                reply(ex, 500, e.toString())
            } finally { ex.close() }
        }
    }

    private val PASS = "stubpass".toCharArray()

    fun reply(ex: HttpExchange, code: Int, body: Any, type: String = "application/json") {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    fun redirect(ex: HttpExchange, to: String) {
        ex.responseHeaders.set("Location", to)
        ex.sendResponseHeaders(302, -1)
    }

    /** The query string's parameters, decoded. */
    fun query(ex: HttpExchange): Map<String, String> = form(ex.requestURI.rawQuery.orEmpty())

    fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** A mono 16-bit WAV file: [seconds] of a sine tone at [hz]. */
    fun wav(seconds: Int, hz: Double): ByteArray {
        val rate = 8000
        val samples = rate * seconds
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) b.putShort((8000 * sin(2 * PI * hz * i / rate)).toInt().toShort())
        return b.array()
    }

    /** A [size]-pixel square image of one colour, as "png" or "jpg". */
    fun image(rgb: Int, size: Int, format: String = "png"): ByteArray {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until size) for (x in 0 until size) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }
}
