package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

/**
 * Stand-in for the radio feed (radio-feed.example/my-radio/): a looping playlist of short
 * generated tone tracks that went on air when the stub was loaded. nowplaying.php answers the
 * track on air by the clock and how far into it the station is; ok:false when the playlist is
 * empty. The tracks' files and thumbnails are served too.
 */
object RadioFeedStub {
    class Track(val id: String, val title: String, val artist: String, val seconds: Int, val hz: Double)

    val playlist = mutableListOf(
        Track("t1", "Morning Tone", "Stub Trio", 20, 440.0),
        Track("t2", "Second Signal", "The Oscillators", 15, 523.0),
        Track("t3", "Last Call", "Stub Trio", 25, 330.0),
    )
    var onAirSince = System.currentTimeMillis()

    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/my-radio/")
        when {
            path == "api/nowplaying.php" -> nowPlaying(ex)
            path.startsWith("files/") -> playlist.find { "files/${it.id}.wav" == path }
                ?.let { Stubs.reply(ex, 200, Stubs.wav(it.seconds, it.hz), "audio/wav") } ?: Stubs.reply(ex, 404, "")
            path.startsWith("thumbs/") -> Stubs.reply(ex, 200, Stubs.image(0x3366CC, 64), "image/png")
            else -> Stubs.reply(ex, 404, "")
        }
    }

    private fun nowPlaying(ex: HttpExchange) {
        val list = playlist.toList()
        if (list.isEmpty()) return Stubs.reply(ex, 200, JSONObject().put("ok", false).put("error", "off air"))
        var at = (System.currentTimeMillis() - onAirSince) / 1000.0 % list.sumOf { it.seconds }
        val track = list.first { t -> (at < t.seconds).also { if (!it) at -= t.seconds } }
        Stubs.reply(ex, 200, JSONObject().put("ok", true).put("offset", at).put("track", JSONObject()
            .put("id", track.id).put("title", track.title).put("performedBy", track.artist)
            .put("file", "files/${track.id}.wav").put("thumb", "https://radio-feed.example/my-radio/thumbs/${track.id}.png")
            .put("duration", track.seconds).put("start", 0)))
    }
}
