package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Stand-in for the Photon (photon.komoot.io) and Nominatim (nominatim.openstreetmap.org)
 * geocoders over the small gazetteer in stubs/gazetteer.tsv. A place matches when each word of
 * the query starts one of its words (name, kind, street, number, suburb, city, state, country);
 * Nominatim's "[key=value]" phrase matches the kind. Photon honours lat/lon (nearest first),
 * bbox, osm_tag and limit; Nominatim's /search honours viewbox with bounded=1 and limit, and
 * /reverse answers the address of the nearest place that is not an area. While [photonOutage] is
 * set, Photon answers that status with a maintenance page instead.
 */
object GeocoderStub {
    var photonOutage: Int? = null

    class Place(f: List<String>) {
        val name = f[0]; val tag = f[1]; val street = f[2]; val house = f[3]; val suburb = f[4]
        val city = f[5]; val state = f[6]; val country = f[7]
        val lat = f[8].toDouble(); val lon = f[9].toDouble(); val extentKm = f[10].toDouble()
        val words = listOf(name, tag.replace(':', ' '), street, house, suburb, city, state, country)
            .joinToString(" ").lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val displayName = listOf(name, house, street, suburb, city, state, country).filter { it.isNotEmpty() }.distinct().joinToString(", ")
        fun near(lat0: Double, lon0: Double) = hypot(lat - lat0, (lon - lon0) * cos(Math.toRadians(lat0)))
        fun inBox(box: String): Boolean {
            val (x1, y1, x2, y2) = box.split(',').map { it.toDouble() }
            return lon in minOf(x1, x2)..maxOf(x1, x2) && lat in minOf(y1, y2)..maxOf(y1, y2)
        }
    }

    val places: List<Place> by lazy {
        File("stubs/gazetteer.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { Place(it.split('\t')) }
    }

    private fun search(query: String): List<Place> {
        Regex("""\[(\w+)=(\w+)]""").find(query)?.let { m -> return places.filter { it.tag == "${m.groupValues[1]}:${m.groupValues[2]}" } }
        val words = query.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        return if (words.isEmpty()) emptyList() else places.filter { p -> words.all { w -> p.words.any { it.startsWith(w) } } }
    }

    fun photon(ex: HttpExchange) {
        photonOutage?.let { return Stubs.reply(ex, it, "<html>Down for maintenance</html>", "text/html") }
        val q = Stubs.query(ex)
        var found = search(q["q"].orEmpty())
        q["bbox"]?.let { box -> found = found.filter { it.inBox(box) } }
        q["osm_tag"]?.let { tag -> found = found.filter { it.tag == tag || it.tag.substringBefore(':') == tag } }
        val lat = q["lat"]?.toDoubleOrNull(); val lon = q["lon"]?.toDoubleOrNull()
        if (lat != null && lon != null) found = found.sortedBy { it.near(lat, lon) }
        val features = found.take(q["limit"]?.toIntOrNull() ?: 15).map { p ->
            val props = JSONObject().put("osm_key", p.tag.substringBefore(':')).put("osm_value", p.tag.substringAfter(':'))
            listOf("name" to p.name, "street" to p.street, "housenumber" to p.house, "city" to p.city,
                "state" to p.state, "country" to p.country).forEach { (k, v) -> if (v.isNotEmpty()) props.put(k, v) }
            JSONObject().put("type", "Feature").put("properties", props)
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray(listOf(p.lon, p.lat))))
        }
        Stubs.reply(ex, 200, JSONObject().put("type", "FeatureCollection").put("features", JSONArray(features)))
    }

    fun nominatim(ex: HttpExchange) {
        val q = Stubs.query(ex)
        if (ex.requestURI.path == "/reverse") {
            val lat = q.getValue("lat").toDouble(); val lon = q.getValue("lon").toDouble()
            val p = places.filter { it.extentKm == 0.0 }.minBy { it.near(lat, lon) }
            val address = JSONObject()
            listOf("road" to p.street, "house_number" to p.house, "suburb" to p.suburb, "city" to p.city,
                "state" to p.state, "country" to p.country).forEach { (k, v) -> if (v.isNotEmpty()) address.put(k, v) }
            return Stubs.reply(ex, 200, JSONObject().put("display_name", p.displayName).put("address", address))
        }
        var found = search(q["q"].orEmpty())
        if (q["bounded"] == "1") q["viewbox"]?.let { box -> found = found.filter { it.inBox(box) } }
        Stubs.reply(ex, 200, JSONArray(found.take(q["limit"]?.toIntOrNull() ?: 10).map { p ->
            val dLat = maxOf(p.extentKm, 0.05) / 111.32
            val dLon = dLat / cos(Math.toRadians(p.lat))
            JSONObject().put("lat", p.lat.toString()).put("lon", p.lon.toString()).put("name", p.name)
                .put("display_name", p.displayName).put("class", p.tag.substringBefore(':')).put("type", p.tag.substringAfter(':'))
                .put("boundingbox", JSONArray(listOf(p.lat - dLat, p.lat + dLat, p.lon - dLon, p.lon + dLon).map { it.toString() }))
        }))
    }
}
