/*
 * Resolves an 11-character video ID against the fixed table; any other ID gets 404.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

/**
 * Stand-in for YouTube (www.youtube.com, i.ytimg.com) over the small table of videos below:
 * /oembed answers a video link's title and channel, i.ytimg.com its thumbnail, and the watch
 * page (/watch?v=) the video's sound as a WAV tone. Turning a real video into audio is what no
 * served package does here; this is its plain stand-in.
 */
object YouTubeStub {
    class Video(val title: String, val channel: String, val hz: Double)

    val videos = mapOf(
        "Xb3kT9pLm2Q" to Video("Morning Drive Mix", "Stub Radio", 392.0),
        "Qz7Rv1Nw8Ke" to Video("Highway Jazz", "The Oscillators", 466.0),
        "Lp0sD4fGh6J" to Video("Rain on the Windscreen", "Stub Trio", 349.0),
    )

    private fun id(link: String?) = link?.let { Regex("(?:v=|youtu\\.be/|shorts/|embed/)([\\w-]{11})").find(it)?.groupValues?.get(1) }

    fun handle(ex: HttpExchange) {
        val q = Stubs.query(ex)
        val id = if (ex.requestURI.path == "/oembed") id(q["url"]) else q["v"]
        val video = videos[id] ?: return Stubs.reply(ex, 404, "Not Found", "text/plain")
        when (ex.requestURI.path) {
            "/oembed" -> Stubs.reply(ex, 200, JSONObject().put("title", video.title).put("author_name", video.channel)
                .put("type", "video").put("thumbnail_url", "https://i.ytimg.com/vi/$id/hqdefault.jpg"))
            "/watch" -> Stubs.reply(ex, 200, Stubs.wav(30, video.hz), "audio/wav")
            else -> Stubs.reply(ex, 404, "Not Found", "text/plain")
        }
    }

    fun thumbnail(ex: HttpExchange) {
        val id = ex.requestURI.path.removePrefix("/vi/").substringBefore('/')
        if (id in videos) Stubs.reply(ex, 200, Stubs.image(0xCC3333, 120, "jpg"), "image/jpeg")
        else Stubs.reply(ex, 404, "")
    }
}
