package com.obtevan.myandroidauto.trips

import com.obtevan.myandroidauto.nav.LatLng
import org.json.JSONArray
import org.json.JSONObject

/**
 * One logged drive. [times] holds the ms since [startAt] of each point when they were recorded;
 * [parts] the point indices where another drive joined into this one begins. [source] tells how
 * it was recorded: nav, car, unit, manual or drive.
 */
class Trip(
    val id: Long,
    val startAt: Long,
    var endAt: Long,
    val points: MutableList<LatLng> = mutableListOf(),
    val times: MutableList<Int> = mutableListOf(),
    val parts: List<Int> = emptyList(),
    var distanceM: Double = 0.0,
    var startName: String = "",
    var endName: String = "",
    var note: String = "",
    var tag: String = "",
    var destination: String = "",
    val source: String = "",
) {
    val durationS: Double get() = (endAt - startAt) / 1000.0
    val hasTimes: Boolean get() = points.size >= 2 && times.size == points.size

    fun toJson(): JSONObject = JSONObject().put("id", id).put("startAt", startAt).put("endAt", endAt)
        .put("points", JSONArray(points.map { JSONArray(listOf(it.lat, it.lon)) }))
        .put("times", JSONArray(times)).put("parts", JSONArray(parts)).put("distanceM", distanceM)
        .put("startName", startName).put("endName", endName).put("note", note).put("tag", tag)
        .put("destination", destination).put("source", source)

    companion object {
        fun fromJson(j: JSONObject): Trip {
            val pts = j.getJSONArray("points")
            fun ints(key: String) = j.optJSONArray(key)?.let { a -> MutableList(a.length()) { a.getInt(it) } } ?: mutableListOf()
            return Trip(j.getLong("id"), j.getLong("startAt"), j.getLong("endAt"),
                MutableList(pts.length()) { pts.getJSONArray(it).let { p -> LatLng(p.getDouble(0), p.getDouble(1)) } },
                ints("times"), ints("parts"), j.optDouble("distanceM", 0.0), j.optString("startName"), j.optString("endName"),
                j.optString("note"), j.optString("tag"), j.optString("destination"), j.optString("source"))
        }
    }
}
