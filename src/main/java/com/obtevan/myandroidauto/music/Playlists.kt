package com.obtevan.myandroidauto.music

import android.content.Context
import android.content.SharedPreferences
import com.obtevan.myandroidauto.carlink.CarSession
import org.json.JSONArray
import org.json.JSONObject

/** Simple on-device playlists. Stored in SharedPreferences as JSON; tracks are
 *  stored in CarSession.Item form, so any Item can live in a playlist. */
class Playlists(context: Context) {

    private val prefs = context.getSharedPreferences("playlists", Context.MODE_PRIVATE)

    /**
     * Names are the JSON keys, sorted case-sensitively.
     */
    fun names(): List<String> = load().keys().asSequence().toList().sorted()

    fun tracks(name: String): List<CarSession.Item> =
        load().optJSONArray(name)?.let { arr -> (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) } }
            ?: emptyList()

    /** Create a playlist. False if the name is blank or already exists. */
    fun create(name: String): Boolean {
        val all = load()
        // Names are exact, case-sensitive keys.
        if (name.isBlank() || all.has(name)) return false
        all.put(name, JSONArray()); save(all); return true
    }

    fun delete(name: String) {
        val all = load(); all.remove(name); save(all)
    }

    /** Append a track. Returns false if it's already in this playlist (no dupes). */
    fun add(name: String, item: CarSession.Item): Boolean {
        val all = load()
        // Adding to a name that does not exist creates that playlist.
        val arr = all.optJSONArray(name) ?: JSONArray().also { all.put(name, it) }
        for (i in 0 until arr.length())
            // Duplicates are matched by stream path only, so differing metadata still counts as a
            // dupe.
            if (arr.getJSONObject(i).optString("stream") == item.streamPath) return false
        arr.put(toJson(item)); save(all); return true
    }

    fun remove(name: String, index: Int) {
        val all = load(); val arr = all.optJSONArray(name) ?: return
        // An out-of-range index is ignored, but the unchanged map is still saved.
        if (index in 0 until arr.length()) arr.remove(index); save(all)
    }

    /**
     * Unparsable stored JSON gives an empty map, so the next save replaces every playlist.
     */
    private fun load(): JSONObject =
        try { JSONObject(prefs.getString("lists", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    /**
     * Every change rewrites the whole map; apply() commits in the background.
     */
    private fun save(all: JSONObject) { prefs.edit().putString("lists", all.toString()).apply() }

    private fun toJson(i: CarSession.Item) = JSONObject()
        .put("title", i.title).put("artist", i.artist).put("album", i.album)
        .put("art", i.artPath ?: "").put("stream", i.streamPath).put("durationMs", i.durationMs)

    /**
     * No id is stored, so restored items get an empty id; missing art is saved as "" and restored
     * as null.
     */
    private fun fromJson(j: JSONObject) = CarSession.Item(
        id = "",
        title = j.optString("title"),
        artist = j.optString("artist"),
        album = j.optString("album"),
        artPath = j.optString("art").ifEmpty { null },
        streamPath = j.optString("stream"),
        durationMs = j.optLong("durationMs"),
    )
}
