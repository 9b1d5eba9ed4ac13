package com.obtevan.myandroidauto.trips

import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.nav.LatLng

import org.json.JSONObject

class TripLogNameLater(
    private val at: LatLng, private val tripLog: TripLog, private val start: Boolean, private val trip: Trip
) : () -> Unit {
    override fun invoke() {
        try {
            val url = "https://nominatim.openstreetmap.org/reverse?format=json&zoom=16&lat=" +
                    "${at.lat}&lon=${at.lon}"
            val j = JSONObject(Http.get(url))
            val a = j.optJSONObject("address")

            // Absent or empty keys become null, so listOfNotNull drops them.
            fun part(key: String) = a?.optString(key)?.takeIf { it.isNotEmpty() }

            // "street, suburb, city" – the street plus the surrounding district and the city it's in.
            val street = part("road")
            val district = part("suburb") ?: part("neighbourhood")
            val city = part("city") ?: part("town")
            // distinct drops a repeat such as a suburb equal to the city; with no parts, the first
            // comma piece of display_name is used.
            val short = listOfNotNull(street, district, city).distinct()
                .joinToString(", ").ifEmpty { j.optString("display_name").substringBefore(',') }
            // Reload and name the stored copy under the log's lock so a save made since this trip
            // was read is not overwritten; a trip no longer in the log is not re-added.
            synchronized(tripLog) {
                if (start) trip.startName = short else trip.endName = short
                val all = tripLog.load()
                val i = all.indexOfFirst { it.id == trip.id }
                if (i >= 0) { if (start) all[i].startName = short else all[i].endName = short; tripLog.save(all) }
            }
        } catch (_: Exception) {
            // naming is best-effort; the trip keeps its current name
        }
    }
}
