/*
 * Turns free-text place queries into Place values by calling the Photon and Nominatim geocoders
 * over HTTP and reading their JSON replies. Photon replies are GeoJSON and go through parse, while
 * Nominatim arrays are mapped inline from display_name. search, searchIn, geocodeAddress and
 * nearby each try one service and then the other, differing in how they narrow the query: by a
 * padded area bounding box, by dropping leading address parts, or by a radius around a point. The
 * only mutable shared state is the areaBoxes cache, locked on the map itself.
 */
package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.Http
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.cos

object Places {
    /** Free, key-less geocoder, biased toward [near] — returns several real-world places. */
    fun search(query: String, near: LatLng?): List<Place> {
        var url = "https://photon.komoot.io/api/?q=${URLEncoder.encode(query, "UTF-8")}&limit=8"
        if (near != null) url += "&lat=${near.lat}&lon=${near.lon}"
        return try {
            parse(Http.get(url))
        } catch (e: IOException) {
            // Only an IOException from the request leads here; a JSONException thrown by parse
            // reaches the caller instead.
            nominatim(query)   // Photon down/unreachable -> fall back to Nominatim
        }
    }

    // Searches the query inside the named area's bounding box. Areas are geocoded once
    // and cached, not per query.
    private val areaBoxes = HashMap<String, DoubleArray?>()

    fun searchIn(query: String, area: String, near: LatLng?): List<Place> {
        // Without a box the area is folded into the text, so "cafe" in "Pune" becomes a plain
        // search for "cafe, Pune".
        val box = areaBox(area) ?: return search("$query, $area", near)
        // Destructuring reads the four doubles in the order areaBox builds them: west lon, south
        // lat, east lon, north lat.
        val (lon1, lat1, lon2, lat2) = box
        val bbox = "$lon1,$lat1,$lon2,$lat2"
        var url = "https://photon.komoot.io/api/?q=${URLEncoder.encode(query, "UTF-8")}&limit=8&bbox=$bbox"
        if (near != null) url += "&lat=${near.lat}&lon=${near.lon}"
        // Any Photon failure counts as no result and moves on to the bounded Nominatim search,
        // whose errors are not caught.
        val inBox = try { parse(Http.get(url)) } catch (e: Exception) { emptyList() }
        if (inBox.isNotEmpty()) return inBox
        // The viewbox gives the north-west corner and then the south-east corner, so lat2 comes
        // before lat1; bounded=1 keeps results inside it.
        val nUrl = "https://nominatim.openstreetmap.org/search?format=json&limit=8&bounded=1" +
            "&viewbox=$lon1,$lat2,$lon2,$lat1&q=${URLEncoder.encode(query, "UTF-8")}"
        val a = JSONArray(Http.get(nUrl))
        return (0 until a.length()).mapNotNull {
            val o = a.getJSONObject(it); val dn = o.optString("display_name")
            // The text before the first comma of display_name is the name and the rest is the
            // context; entries with an empty name are dropped.
            val nm = dn.substringBefore(',').trim(); if (nm.isEmpty()) null
            else Place(nm, dn.substringAfter(',', "").trim(), LatLng(o.getDouble("lat"), o.getDouble("lon")))
        }
    }

    /** lon1,lat1,lon2,lat2 for [area], padded by 10% on each side. */
    private fun areaBox(area: String): DoubleArray? {
        // The key is normalised so "Pune " and "pune" share one cache entry, but the request below
        // still sends the area as typed.
        val key = area.trim().lowercase(Locale.ROOT)
        // containsKey is used because a cached null means the area was looked up and had no
        // bounding box, so it is not fetched again.
        synchronized(areaBoxes) { if (areaBoxes.containsKey(key)) return areaBoxes[key] }
        val url = "https://nominatim.openstreetmap.org/search?format=json&limit=1" +
            "&q=${URLEncoder.encode(area, "UTF-8")}"
        // A failed request or parse returns null without caching, so the next call tries again.
        val box = try {
            val arr = JSONArray(Http.get(url)).optJSONObject(0)?.optJSONArray("boundingbox")
            if (arr == null) null else {
                val lat1 = arr.getString(0).toDouble(); val lat2 = arr.getString(1).toDouble()
                val lon1 = arr.getString(2).toDouble(); val lon2 = arr.getString(3).toDouble()
                // For example, a latitude range of 18.4 to 18.6 gives a pad of 0.02, so the box
                // spans 18.38 to 18.62.
                val padLat = (lat2 - lat1) * 0.10; val padLon = (lon2 - lon1) * 0.10
                doubleArrayOf(lon1 - padLon, lat1 - padLat, lon2 + padLon, lat2 + padLat)
            }
        } catch (e: Exception) { return null }
        // The lock is not held during the network call, so two threads can fetch the same area and
        // the later write wins.
        synchronized(areaBoxes) { areaBoxes[key] = box }
        return box
    }

    /**
     * Resolves a typed full address to real places. Tries the whole address first, then
     * drops leading comma-separated parts one at a time until a geocoder finds something.
     * Returns the places found and the parts dropped (0 = the full address matched, as-is).
     */
    fun geocodeAddress(address: String, near: LatLng?): Pair<List<Place>, Int> {
        val parts = address.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // coerceAtLeast(1) gives a blank address one pass, which stops at once because the attempt
        // is blank.
        for (drop in 0 until parts.size.coerceAtLeast(1)) {
            val attempt = parts.drop(drop).joinToString(", ")
            // Stop when empty, or when only the last part would be left — never geocode
            // it alone after dropping the rest.
            if (attempt.isBlank() || (parts.size - drop < 2 && drop > 0)) break
            // Photon errors become an empty list, and Nominatim is tried whenever Photon finds
            // nothing. For "12 MG Road, Indiranagar, Bangalore" the full text is tried, then
            // "Indiranagar, Bangalore", and then the loop stops before "Bangalore" alone.
            val found = try { search(attempt, near) } catch (e: Exception) { emptyList() }
                .ifEmpty { try { nominatim(attempt) } catch (e: Exception) { emptyList() } }
            if (found.isNotEmpty()) return found to drop
        }
        // When nothing matches, the count returned equals the number of parts.
        return emptyList<Place>() to parts.size
    }

    /** Fallback geocoder (OpenStreetMap Nominatim). */
    fun nominatim(query: String): List<Place> {
        // Network and JSON errors propagate, and at most five results are returned.
        val url = "https://nominatim.openstreetmap.org/search?format=json&limit=5" +
            "&q=${URLEncoder.encode(query, "UTF-8")}"
        val a = JSONArray(Http.get(url))
        return (0 until a.length()).mapNotNull {
            val o = a.getJSONObject(it)
            val dn = o.optString("display_name")
            val name = dn.substringBefore(',').trim()
            if (name.isEmpty()) null else Place(name, dn.substringAfter(',', "").trim(),
                LatLng(o.getDouble("lat"), o.getDouble("lon")))
        }
    }

    /** Search radius for nearby lookups, in metres. */
    const val NEARBY_RADIUS_M = 10_000.0

    /**
     * Nearest real places matching [word] around [near]. Tries OSM/Nominatim keyword search
     * inside a viewbox first, and falls back to Photon's osm_tag filter. Results are
     * distance-sorted.
     */
    fun nearby(word: String, tag: String, near: LatLng): List<Place> {
        // Any Nominatim error becomes null, so Photon is still tried.
        val fromNominatim = try { nearbyNominatim(word, near) } catch (e: Exception) { null }
        if (!fromNominatim.isNullOrEmpty()) return fromNominatim
        // If Photon throws after Nominatim answered with an empty list, that empty list is
        // returned; if Nominatim also failed, Photon's exception is rethrown.
        return try { nearbyPhoton(word, tag, near) } catch (e: Exception) { fromNominatim ?: throw e }
    }

    private val NEARBY_QUERIES = mapOf(
        "fuel" to listOf("[amenity=fuel]"),
        "cng" to listOf("cng"),
        "mosque" to listOf("masjid", "mosque"),
        "atm" to listOf("[amenity=atm]"),
        "restaurant" to listOf("[amenity=restaurant]"),
        "hospital" to listOf("[amenity=hospital]"),
        "parking" to listOf("[amenity=parking]"),
    )

    private fun nearbyNominatim(word: String, near: LatLng): List<Place> {
        val all = mutableListOf<Place>()
        // first skips the pause before the very first request only. "mosque" makes four requests
        // with three pauses, about 3.3 s of waiting.
        var first = true
        for (q in NEARBY_QUERIES[word] ?: listOf(word)) {
            // Two passes with Nominatim's own search radius: a tight one first, then the
            // full radius.
            for (radius in doubleArrayOf(3_000.0, NEARBY_RADIUS_M)) {
                if (!first) Thread.sleep(1100)   // pause between Nominatim requests
                first = false
                // There are about 111,320 m per degree of latitude. Longitude degrees shrink by
                // cos(lat), floored at 0.1 so the box stays finite near the poles. At the equator,
                // 3,000 m is about 0.027°.
                val dLat = radius / 111_320.0
                val dLon = radius / (111_320.0 * cos(Math.toRadians(near.lat)).coerceAtLeast(0.1))
                val url = "https://nominatim.openstreetmap.org/search?format=json&limit=40&bounded=1" +
                    "&viewbox=${near.lon - dLon},${near.lat + dLat},${near.lon + dLon},${near.lat - dLat}" +
                    "&q=${URLEncoder.encode(q, "UTF-8")}"
                val a = org.json.JSONArray(Http.get(url))
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    val dn = o.optString("display_name")
                    // The name field is preferred, and the first part of display_name is used only
                    // when it is absent.
                    val nm = o.optString("name").ifEmpty { dn.substringBefore(',').trim() }
                    if (nm.isEmpty()) continue
                    all.add(Place(nm, dn.substringAfter(',', "").trim(),
                        LatLng(o.getDouble("lat"), o.getDouble("lon"))))
                }
            }
        }
        // viewbox is a rectangle; cut to the real radius and dedupe near-identical points.
        return all.distinctBy { String.format(java.util.Locale.US, "%.4f,%.4f", it.location.lat, it.location.lon) }
            .filter { Geo.distanceM(near, it.location) <= NEARBY_RADIUS_M }
            .sortedBy { Geo.distanceM(near, it.location) }
    }

    private fun nearbyPhoton(word: String, tag: String, near: LatLng): List<Place> {
        val dLat = NEARBY_RADIUS_M / 111_320.0
        val dLon = NEARBY_RADIUS_M / (111_320.0 * cos(Math.toRadians(near.lat)).coerceAtLeast(0.1))
        // Photon's bbox order is min lon, min lat, max lon, max lat, which differs from the
        // Nominatim viewbox above.
        val bbox = "${near.lon - dLon},${near.lat - dLat},${near.lon + dLon},${near.lat + dLat}"
        val queries = NEARBY_WORDS[word] ?: listOf(word)
        // At most four word queries run at once, and the pool is shut down in finally even when a
        // future throws.
        val pool = Executors.newFixedThreadPool(4)
        try {
            val futures = queries.map { q ->
                pool.submit(Callable<List<Place>> {
                    val url = "https://photon.komoot.io/api/?q=${URLEncoder.encode(q, "UTF-8")}" +
                        "&osm_tag=${URLEncoder.encode(tag, "UTF-8")}&limit=50&bbox=$bbox"
                    try { parse(Http.get(url)) } catch (e: Exception) { emptyList() }
                })
            }
            // get() blocks in submission order, so the results keep the order of the words.
            val all = futures.flatMap { it.get() }
            val unique = all.distinctBy { String.format(java.util.Locale.US, "%.4f,%.4f", it.location.lat, it.location.lon) }
            // When every query returned nothing, one unfiltered request is made with the first
            // word. Its body is discarded, and only an exception from it reaches the caller.
            if (unique.isEmpty() && all.isEmpty()) {
                Http.get("https://photon.komoot.io/api/?q=${URLEncoder.encode(queries.first(), "UTF-8")}&limit=1")
            }
            return unique.filter { Geo.distanceM(near, it.location) <= NEARBY_RADIUS_M }
                .sortedBy { Geo.distanceM(near, it.location) }
        } finally {
            pool.shutdown()
        }
    }

    /**
     * Each word becomes its own Photon request, filtered by the category's OSM tag inside the
     * radius box.
     */
    private val NEARBY_WORDS = mapOf(
        "fuel" to listOf("petrol", "fuel", "pump", "bunk", "indian", "bharat", "hp", "reliance", "essar", "shell", "station"),
        "cng" to listOf("cng", "gas"),
        "mosque" to listOf("masjid", "mosque", "jama", "jamia"),
        "atm" to listOf("atm", "bank"),
        "restaurant" to listOf("restaurant", "hotel", "food", "biryani", "cafe"),
        "hospital" to listOf("hospital", "clinic", "nursing"),
        "parking" to listOf("parking"),
    )

    /** (label, search word, OSM tag) for each built-in nearby category. */
    val NEARBY_KINDS = listOf(
        Triple("Fuel", "fuel", "amenity:fuel"),
        Triple("CNG", "cng", "amenity:fuel"),
        Triple("Mosque", "mosque", "amenity:place_of_worship"),
        Triple("ATM", "atm", "amenity:atm"),
        Triple("Food", "restaurant", "amenity:restaurant"),
        Triple("Hospital", "hospital", "amenity:hospital"),
        Triple("Parking", "parking", "amenity:parking"),
    )

    /**
     * A missing features array yields an empty list. A feature without properties, coordinates or
     * any usable name is skipped. GeoJSON coordinates are [lon, lat], so index 1 is the latitude.
     * The name falls back to street plus house number, such as "MG Road 12", and the context drops
     * parts equal to the name as well as repeats.
     */
    fun parse(body: String): List<Place> {
        val features = JSONObject(body).optJSONArray("features") ?: return emptyList()
        return (0 until features.length()).mapNotNull { i ->
            val f = features.getJSONObject(i)
            val p = f.optJSONObject("properties") ?: return@mapNotNull null
            val c = f.optJSONObject("geometry")?.optJSONArray("coordinates")
                ?: return@mapNotNull null
            val name = prop(p, "name")
                ?: listOfNotNull(prop(p, "street"), prop(p, "housenumber"))
                    .joinToString(" ").takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            val context = listOfNotNull(prop(p, "street"), prop(p, "city"), prop(p, "state"),
                prop(p, "country")).filter { it != name }.distinct().joinToString(", ")
            Place(name, context, LatLng(c.getDouble(1), c.getDouble(0)))
        }
    }

    /**
     * optString gives "" for a missing key, and mapping it to null lets listOfNotNull and the
     * elvis fallbacks skip it.
     */
    private fun prop(p: JSONObject, key: String) = p.optString(key).ifEmpty { null }
}
