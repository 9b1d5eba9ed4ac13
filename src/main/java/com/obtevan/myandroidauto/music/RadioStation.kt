/*
 * Fetches the now-playing entry from the radio feed and turns it into a LiveTrack. The playback
 * position is the track start plus the server offset plus half the request's round trip, clamped
 * at zero. Relative file paths are resolved against the base.
 */
package com.obtevan.myandroidauto.music

import com.obtevan.myandroidauto.Http
import org.json.JSONObject

/** Public radio feed client. Anonymous calls with a public mode + random cid. */
object RadioStation {
    private const val BASE = "https://radio-feed.example/my-radio/"
    /**
     * Sixteen random hex digits, generated once per process and reused on every request.
     */
    private val cid: String =
        (1..16).joinToString("") { "0123456789abcdef".random().toString() }

    fun nowPlaying(): LiveTrack? {
        val clientSent = System.currentTimeMillis()
        val j = JSONObject(Http.get("${BASE}api/nowplaying.php?mode=public&cid=$cid&t=$clientSent"))
        if (!j.optBoolean("ok")) return null
        val tr = j.optJSONObject("track") ?: return null
        // Latency compensation: add half of the request's round trip.
        val latencySec = (System.currentTimeMillis() - clientSent) / 2000.0
        val offset = j.optDouble("offset", 0.0)
        val start = tr.optDouble("start", 0.0)
        // For example, a start of 10, an offset of 5 and a 400 ms round trip give 15.2 s, which
        // becomes 15200 ms.
        val pos = start + offset + latencySec
        val file = tr.optString("file").let { if (it.startsWith("http")) it else BASE + it }
        // A thumbnail that is not absolute becomes null instead of being resolved.
        val thumb = tr.optString("thumb").let { if (it.startsWith("http")) it else null }
        return LiveTrack(
            id = tr.optString("id"),
            title = tr.optString("title"),
            performedBy = tr.optString("performedBy"),
            fileUrl = file,
            thumbUrl = thumb,
            durationSec = tr.optInt("duration"),
            positionMs = (pos.coerceAtLeast(0.0) * 1000).toLong(),
        )
    }
}
