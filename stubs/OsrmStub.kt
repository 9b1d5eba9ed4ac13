package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stand-in for the OSRM router (router.project-osrm.org): /route/v1/driving/{lon},{lat};{lon},{lat}
 * drives an L between the two points, first along the start's meridian, then along the
 * destination's parallel, at 50 km/h; the alternative is the other L (first east/west) at
 * 40 km/h. Each step is a depart, a turn whose side follows the geometry, and an arrive. A start
 * bearing (bearings=deg,range;) is honoured by the route that leaves within it, else refused.
 */
object OsrmStub {
    private class Pt(val lat: Double, val lon: Double)

    fun handle(ex: HttpExchange) {
        val q = Stubs.query(ex)
        val ends = ex.requestURI.path.substringAfter("/route/v1/driving/").split(';').map {
            it.split(',').let { (lon, lat) -> Pt(lat.toDouble(), lon.toDouble()) }
        }
        val (a, b) = ends
        val routes = mutableListOf(route(a, Pt(b.lat, a.lon), b, 50.0), route(a, Pt(a.lat, b.lon), b, 40.0))
        q["bearings"]?.substringBefore(';')?.takeIf { it.isNotEmpty() }?.let { bearing ->
            val (deg, range) = bearing.split(',').map { it.toDouble() }
            routes.retainAll { r -> abs(((r.getDouble("startBearing") - deg) % 360 + 540) % 360 - 180) <= range }
            if (routes.isEmpty()) return Stubs.reply(ex, 400, JSONObject().put("code", "NoRoute").put("message", "No route leaves at that bearing"))
        }
        if (q["alternatives"] == null || q["alternatives"] == "false") routes.subList(1, routes.size).clear()
        routes.forEach { it.remove("startBearing") }
        Stubs.reply(ex, 200, JSONObject().put("code", "Ok").put("routes", JSONArray(routes)))
    }

    private fun route(a: Pt, corner: Pt, b: Pt, kmh: Double): JSONObject {
        val points = (line(a, corner) + line(corner, b).drop(1)).distinctBy { it.lat to it.lon }
        val distance = points.zipWithNext { p, r -> metres(p, r) }.sum()
        val steps = JSONArray().put(step("depart", "", a, "First Road"))
        val turns = bearing(a, corner) to bearing(corner, b)
        if (metres(a, corner) > 1 && metres(corner, b) > 1) {
            val change = ((turns.second - turns.first) % 360 + 360) % 360
            steps.put(step("turn", if (change < 180) "right" else "left", corner, "Second Road"))
        }
        steps.put(step("arrive", "", b, ""))
        return JSONObject().put("distance", distance).put("duration", distance / (kmh / 3.6))
            .put("startBearing", bearing(points[0], points[1]))
            .put("geometry", JSONObject().put("type", "LineString")
                .put("coordinates", JSONArray(points.map { JSONArray(listOf(it.lon, it.lat)) })))
            .put("legs", JSONArray().put(JSONObject().put("steps", steps).put("distance", distance)))
    }

    private fun step(type: String, modifier: String, at: Pt, name: String) = JSONObject().put("name", name)
        .put("driving_side", "right").put("maneuver", JSONObject().put("type", type)
            .apply { if (modifier.isNotEmpty()) put("modifier", modifier) }.put("location", JSONArray(listOf(at.lon, at.lat))))

    /** Points every 50 m or so from [a] to [b]. */
    private fun line(a: Pt, b: Pt): List<Pt> {
        val n = (metres(a, b) / 50).toInt().coerceIn(1, 200)
        return (0..n).map { Pt(a.lat + (b.lat - a.lat) * it / n, a.lon + (b.lon - a.lon) * it / n) }
    }

    private fun metres(a: Pt, b: Pt): Double {
        val h = sin(Math.toRadians(b.lat - a.lat) / 2).pow(2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(Math.toRadians(b.lon - a.lon) / 2).pow(2)
        return 6_371_000.0 * 2 * asin(sqrt(h))
    }

    private fun bearing(a: Pt, b: Pt): Double = (Math.toDegrees(atan2(
        (b.lon - a.lon) * cos(Math.toRadians(a.lat)), b.lat - a.lat)) + 360) % 360
}
