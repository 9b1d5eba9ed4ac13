/*
 * Builds OSRM-style JSON with osrm and checks Routing.parse, RouteProgress.compute and
 * RouteFollower on small hand-made routes. Points go in as GeoJSON (lon, lat) pairs and must come
 * back as LatLng. Each step is tied to a point index in route order, even where a route passes the
 * same place twice. Progress gives the next step, the distances and a time scaled from the route's
 * duration. Arrival counts only when the fix is close to the end both along and across the route.
 * The follower keeps its place on the return leg of a U and reports its sideways offset in metres.
 */
package com.obtevan.myandroidauto.nav

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** An OSRM answer over [points] (lat, lon) with maneuvers (type, modifier, point). */
fun osrm(points: List<LatLng>, steps: List<Triple<String, String, LatLng>>, code: String = "Ok", duration: Double = 180.0): String {
    // GeoJSON order: each coordinate is written as [lon, lat].
    val coords = JSONArray(points.map { JSONArray(listOf(it.lon, it.lat)) })
    val legSteps = JSONArray(steps.map { (type, mod, at) ->
        JSONObject().put("name", "Road $type").put("driving_side", "right")
            .put("maneuver", JSONObject().put("type", type).put("modifier", mod).put("location", JSONArray(listOf(at.lon, at.lat))))
    })
    val route = JSONObject().put("geometry", JSONObject().put("coordinates", coords)).put("duration", duration)
        .put("legs", JSONArray().put(JSONObject().put("steps", legSteps)))
    // The code varies while message and the single route stay fixed, so the failure cases below
    // differ only by code or geometry.
    return JSONObject().put("code", code).put("message", "bad request").put("routes", JSONArray().put(route)).toString()
}

class RouteTest {
    private val p0 = LatLng(52.000, 13.000)
    private val p1 = LatLng(52.010, 13.000)
    private val p2 = LatLng(52.010, 13.010)
    /** An L: north 1112 m, then east 685 m. */
    private val l = Routing.parse(osrm(listOf(p0, p1, p2),
        listOf(Triple("depart", "", p0), Triple("turn", "right", p1), Triple("arrive", "left", p2))))

    @Test
    fun parseAllReadsGeoJsonOrderMetresAndStepsInRouteOrder() {
        assertEquals(listOf(p0, p1, p2), l.points)
        // cumulativeM is the running distance from the first point, so its last entry is the whole
        // route length, about 1797 m.
        assertEquals(1112.0, l.cumulativeM[1], 1.0)
        assertEquals(1112.0 + 685.0, l.cumulativeM[2], 2.0)
        assertEquals(listOf(0, 1, 2), l.steps.map { it.pointIndex })
        assertEquals("right", l.steps[1].modifier)

        // Out and back past the same place: the turn there on the way back is not snapped onto
        // the first pass.
        val mid = LatLng(52.005, 13.0)
        val back = Routing.parse(osrm(listOf(p0, mid, p1, mid, LatLng(52.005, 13.005)), listOf(
            Triple("depart", "", p0), Triple("continue", "uturn", p1), Triple("turn", "left", mid),
            Triple("arrive", "", LatLng(52.005, 13.005)))))
        // mid appears at indices 1 and 3, and the left turn is placed at 3, after the U-turn at 2.
        assertEquals(listOf(0, 2, 3, 4), back.steps.map { it.pointIndex })

        // A code other than Ok throws, and so does a route whose geometry has a single point.
        assertThrows(IllegalStateException::class.java) { Routing.parseAll(osrm(listOf(p0, p1), emptyList(), code = "NoRoute")) }
        assertThrows(IllegalStateException::class.java) { Routing.parseAll(osrm(listOf(p0), emptyList())) }
    }

    @Test
    fun progressGivesNextStepRemainderAndArrival() {
        // The fix is halfway up the first leg, 556 m short of the turn at p1.
        val half = RouteProgress.compute(l, LatLng(52.005, 13.000))
        assertEquals(1, half.nextStep.pointIndex)
        assertEquals(556.0, half.distanceToStepM, 2.0)
        assertEquals(l.cumulativeM[2] - 556.0, half.remainingDistanceM, 2.0)
        // The remaining time is the route's 180 s scaled by the share of distance left: 180 ×
        // (1797 − 556) / 1797 gives about 124 s.
        assertEquals(180.0 * half.remainingDistanceM / l.cumulativeM[2], half.remainingTimeS, 0.01)
        assertFalse(half.arrived)

        val onEast = RouteProgress.compute(l, LatLng(52.010, 13.005))
        assertEquals(2, onEast.nextStep.pointIndex)
        // segmentIndex 1 is the p1 to p2 leg, so the next step is the arrival at p2.
        assertEquals(1, onEast.segmentIndex)

        // A fix 0.0001° of longitude short of p2, about 7 m, counts as arrived.
        assertTrue(RouteProgress.compute(l, LatLng(52.010, 13.0099)).arrived)
        // Near the end along the route but 100 m off to the side: not arrived.
        val beside = RouteProgress.compute(l, LatLng(52.0109, 13.0098))
        assertTrue(beside.remainingDistanceM < RouteProgress.ARRIVAL_M)
        assertFalse(beside.arrived)
    }

    @Test
    fun followerKeepsTheReturnLegOfAUAndMeasuresOffRoute() {
        // 40 segments north, one east (about 20 m), 40 back south.
        val out = (0..40).map { LatLng(52.0 + it * 0.00025, 13.0) }
        // The return leg is the outward list reversed and shifted 0.0003° east. That gives u 82
        // points, and indices 41 and above are the way back.
        val u = out + out.reversed().map { LatLng(it.lat, 13.0003) }
        val follower = RouteFollower(u)
        // Following every fifth point up to index 70 leaves the follower partway down the return
        // leg.
        for (i in 0..70 step 5) follower.locate(u[i])
        // 12 m off the return leg towards the outward one, which is only 8 m away.
        val noisy = follower.locate(LatLng(52.00125, 13.0003 - 12 / 68_600.0))!!
        assertTrue(noisy.index > 40)
        assertEquals(12.0, noisy.offM, 1.0)
        // At this latitude one degree of longitude is taken as 68 600 m. So this point lies 100 m
        // east of the return leg, and its offset is 100 m.
        assertEquals(100.0, follower.locate(LatLng(52.0025, 13.0003 + 100 / 68_600.0))!!.offM, 2.0)
    }
}
