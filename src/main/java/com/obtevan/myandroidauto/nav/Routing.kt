/*
 * Fetches driving routes from the public OSRM server and turns its JSON reply into Route objects.
 * routes builds the request and, when a heading is given, tries a heading-biased request first,
 * falling back to an unbiased one on any exception. parseAll checks the reply code and hands each
 * route to parseOne, which builds the points, a cumulative-distance array and steps whose
 * pointIndex ties each maneuver to a geometry point for RouteProgress.
 */
package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.Http
import org.json.JSONArray
import org.json.JSONObject

object Routing {

    /**
     * first() throws NoSuchElementException if the reply holds no routes.
     */
    fun route(from: LatLng, to: LatLng, headingDeg: Float? = null): Route =
        routes(from, to, headingDeg, alternatives = false).first()

    /**
     * Fetch route candidates, optionally asking for up to 3 alternatives.
     *
     * When the caller supplies a heading it is sent as a start bearing
     * (±60°) so OSRM prefers roads matching the vehicle's direction.
     */
    fun routes(
        from: LatLng, to: LatLng, headingDeg: Float? = null, alternatives: Boolean = true,
    ): List<Route> {
        // OSRM expects each waypoint as lon,lat, with waypoints separated by a semicolon.
        val base = "https://router.project-osrm.org/route/v1/driving/" +
            "${from.lon},${from.lat};${to.lon},${to.lat}" +
            "?overview=full&geometries=geojson&steps=true" +
            if (alternatives) "&alternatives=3" else ""
        // Try the heading-biased URL first; fall back to the plain one if it fails.
        if (headingDeg != null) {
            // Wraps any heading into 0..359 after truncating it to an integer, e.g. -90 gives (-90
            // % 360 + 360) % 360 = 270.
            val norm = ((headingDeg.toInt() % 360) + 360) % 360
            try {
                // The trailing empty entry after the semicolon leaves the destination's bearing
                // unconstrained.
                return parseAll(Http.get("$base&bearings=$norm,60;"))
            } catch (e: Exception) { /* fall through to unbiased */ }
        }
        return parseAll(Http.get(base))
    }

    fun parse(body: String): Route = parseAll(body).first()

    fun parseAll(body: String): List<Route> {
        val root = JSONObject(body)
        // A non-Ok reply becomes an exception carrying the message, or the code if there is no
        // message.
        if (root.optString("code") != "Ok") {
            throw IllegalStateException("OSRM: " + root.optString("message", root.optString("code")))
        }
        val arr = root.getJSONArray("routes")
        return (0 until arr.length()).map { parseOne(arr.getJSONObject(it)) }
    }

    private fun parseOne(r: JSONObject): Route {
        val coords = r.getJSONObject("geometry").getJSONArray("coordinates")
        // GeoJSON coordinates are [lon, lat], so index 1 is the latitude.
        val points = List(coords.length()) { i ->
            val c = coords.getJSONArray(i); LatLng(c.getDouble(1), c.getDouble(0))
        }
        if (points.size < 2) throw IllegalStateException("OSRM: empty route")
        // cum[i] is the path length from the start to points[i]; segments of 100 m and 50 m give
        // 0, 100, 150.
        val cum = DoubleArray(points.size)
        for (i in 1 until points.size) cum[i] = cum[i - 1] + Geo.distanceM(points[i - 1], points[i])

        val steps = mutableListOf<RouteStep>()
        var searchFrom = 0
        val legs = r.getJSONArray("legs")
        for (l in 0 until legs.length()) {
            val legSteps = legs.getJSONObject(l).getJSONArray("steps")
            for (s in 0 until legSteps.length()) {
                val st = legSteps.getJSONObject(s)
                val man = st.getJSONObject("maneuver")
                val loc = man.getJSONArray("location")
                val at = LatLng(loc.getDouble(1), loc.getDouble(0))
                // Map the maneuver to the geometry point where it happens.
                var best = searchFrom; var bestD = Double.MAX_VALUE
                // Starting at the previous match keeps pointIndex non-decreasing, so a route
                // passing the same spot twice maps later maneuvers to the later pass; on ties the
                // earlier point wins.
                for (i in searchFrom until points.size) {
                    val d = Geo.distanceM(points[i], at)
                    if (d < bestD) { bestD = d; best = i }
                }
                searchFrom = best
                steps += RouteStep(
                    type = man.optString("type"),
                    modifier = man.optString("modifier").ifEmpty { null },
                    exit = man.optInt("exit", 0),
                    drivingSide = st.optString("driving_side", "right"),
                    road = st.optString("name"),
                    location = at,
                    pointIndex = best,
                )
            }
        }
        // A missing distance falls back to the summed geometry length; a missing duration gives 0,
        // which makes RouteProgress report zero remaining time.
        return Route(points, steps, r.optDouble("distance", cum.last()),
                     r.optDouble("duration", 0.0), cum)
    }
}
