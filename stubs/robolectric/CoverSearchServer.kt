// Small working replacement for the online song search that searchCover calls, which can't be
// reached here: an HTTP server on 127.0.0.1 over a catalogue that the host gives, each entry with
// trackName, artistName and an optional colour. Its artwork is a plain placeholder, a JPEG filled
// with the entry's colour. The host points the plugin at it through the cover.search.url setting.
package stubs.robolectric

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

class CoverSearchServer(private val catalogue: JSONArray) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    val searchUrl get() = "$base/search"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val art = Regex("/art/(\\d+)/(\\d+)x(\\d+)bb\\.jpg").matchEntire(path)
        val color = art?.let { catalogue.optJSONObject(it.groupValues[1].toInt())?.optString("color", "") }
        when {
            path == "/search" -> send(exchange, search(exchange.requestURI.rawQuery ?: "").toString().toByteArray())
            !color.isNullOrEmpty() -> send(exchange, jpeg(art.groupValues[2].toInt(), art.groupValues[3].toInt(), color))
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    /** The entries whose trackName and artistName together hold every word of the term, any case. */
    private fun search(rawQuery: String): JSONObject {
        val params = rawQuery.split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val words = params["term"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val limit = params["limit"]?.toIntOrNull() ?: 50
        val results = JSONArray()
        for (n in 0 until catalogue.length()) {
            if (results.length() == limit) break
            val entry = catalogue.getJSONObject(n)
            val track = entry.optString("trackName")
            val artist = entry.optString("artistName")
            if (!words.all { "$track $artist".lowercase().contains(it) }) continue
            val result = JSONObject().put("trackName", track).put("artistName", artist)
            if (entry.optString("color").isNotEmpty()) result.put("artworkUrl100", "$base/art/$n/100x100bb.jpg")
            results.put(result)
        }
        return JSONObject().put("resultCount", results.length()).put("results", results)
    }

    private fun jpeg(width: Int, height: Int, color: String): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = Color.decode(color); fillRect(0, 0, width, height) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
