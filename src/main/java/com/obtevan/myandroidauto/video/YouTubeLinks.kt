package com.obtevan.myandroidauto.video

import android.content.Context
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.Io
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** YouTube links the user pasted: their ids, a history of them with titles (newest first, one
 *  entry per video), and the titles looked up through YouTube's oEmbed. */
object YouTubeLinks {
    private val idPattern = Regex("""(?:youtube\.com/(?:watch\?(?:\S*?&)?v=|shorts/|embed/|live/)|youtu\.be/)([\w-]{11})(?![\w-])""")

    fun idFrom(text: String): String? =
        idPattern.find(text)?.groupValues?.get(1) ?: text.trim().takeIf { it.matches(Regex("""[\w-]{11}""")) }

    fun canonical(id: String) = "https://www.youtube.com/watch?v=$id"

    private fun prefs(context: Context) = context.getSharedPreferences("youtube", Context.MODE_PRIVATE)

    fun history(context: Context): List<JSONObject> {
        val a = JSONArray(prefs(context).getString("history", "[]"))
        return List(a.length()) { a.getJSONObject(it) }
    }

    private fun save(context: Context, list: List<JSONObject>) =
        prefs(context).edit().putString("history", JSONArray(list).toString()).apply()

    /** Puts the video first in the history; an empty [title] keeps the one already known. */
    @Synchronized
    fun remember(context: Context, id: String, link: String, title: String) {
        val old = history(context)
        val known = old.firstOrNull { it.optString("id") == id }?.optString("title").orEmpty()
        save(context, listOf(JSONObject().put("id", id).put("link", link).put("title", title.ifEmpty { known })) +
            old.filter { it.optString("id") != id })
    }

    @Synchronized
    fun forget(context: Context, id: String) = save(context, history(context).filter { it.optString("id") != id })

    /** The video's title from YouTube's oEmbed, or null. */
    fun fetchTitle(link: String): String? = try {
        JSONObject(Http.get("https://www.youtube.com/oembed?format=json&url=" + URLEncoder.encode(link, "UTF-8")))
            .optString("title").ifEmpty { null }
    } catch (_: Exception) { null }

    /** Looks up the titles still missing in the history. */
    fun sync(context: Context) {
        for (e in history(context)) {
            if (e.optString("title").isNotEmpty()) continue
            val title = fetchTitle(e.optString("link").ifEmpty { canonical(e.optString("id")) }) ?: continue
            synchronized(this) {
                save(context, history(context).map { if (it.optString("id") == e.optString("id")) it.put("title", title) else it })
            }
        }
    }

    fun syncLater(context: Context) { Io.run { sync(context) } }
}
