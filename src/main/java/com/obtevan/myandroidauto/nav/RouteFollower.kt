package com.obtevan.myandroidauto.nav

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Snaps GPS fixes onto the route polyline and answers "how far along are we,
 * and what's ahead".
 *
 * The route is projected to a local equirectangular plane (meters) so the
 * point-to-segment math is plain 2D geometry.
 *
 * Matching keeps a cursor and searches mostly ahead of it, so points on the
 * return leg of a U-shaped route don't snap backward — the mistake a naive
 * nearest-segment match makes.
 */
class RouteFollower(val points: List<LatLng>) {

    private val kx: Double
    private val xs: DoubleArray
    private val ys: DoubleArray
    private val cumulative: DoubleArray
    /**
     * Segment index of the previous match. It persists across locate calls and steers the next
     * search window.
     */
    private var lastIndex = 0

    init {
        // An empty route falls back to the equator. [locate] rejects it anyway.
        val lat0 = points.firstOrNull()?.lat ?: 0.0
        // Longitude meters shrink with cos(lat0): at 60° one degree is about 55,660 m. Distortion
        // grows as the route moves away from the first point's latitude.
        kx = M_PER_DEGREE * cos(Math.toRadians(lat0))
        xs = DoubleArray(points.size) { points[it].lon * kx }
        ys = DoubleArray(points.size) { points[it].lat * M_PER_DEGREE }
        val c = DoubleArray(points.size)
        for (i in 1 until points.size) {
            c[i] = c[i - 1] + hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
        }
        cumulative = c
    }

    val lengthM: Double get() = cumulative.lastOrNull() ?: 0.0

    /**
     * Snapped position of a raw fix. [alongM] is progress from the route
     * start; [offM] how far off the line the raw point was (meters).
     */
    class Fix(val index: Int, val alongM: Double, val offM: Double)

    fun locate(p: LatLng): Fix? {
        if (points.size < 2) return null
        val px = p.lon * kx
        val py = p.lat * M_PER_DEGREE
        // Search a window around the cursor; if the best match is poor and the
        // window didn't cover the whole route, fall back to a full search.
        val last = points.size - 2
        val lo = (lastIndex - BACKWARD).coerceAtLeast(0)
        val hi = (lastIndex + WINDOW).coerceAtMost(last)
        var best = search(px, py, lo, hi)
        /**
         * The global search only runs when the window missed part of the route. It replaces the
         * windowed result only if it is closer.
         */
        if (best.offM > OFFROUTE_M && (lastIndex > BACKWARD || hi < last)) {
            val global = search(px, py, 0, last)
            if (global.offM < best.offM) best = global
        }
        /**
         * The cursor follows even a poor match, so a real detour moves it.
         */
        lastIndex = best.index
        return best
    }

    private fun search(px: Double, py: Double, lo: Int, hi: Int): Fix {
        var bestIdx = lo
        var bestDist = Double.MAX_VALUE
        var bestT = 0.0
        for (i in lo..hi) {
            val ax = xs[i];  val ay = ys[i]
            val bx = xs[i + 1]; val by = ys[i + 1]
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            // Zero-length segments from duplicate points project onto their start, which avoids
            // dividing by zero.
            val t = if (len2 == 0.0) 0.0 else {
                (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
            }
            val d = hypot(px - (ax + t * dx), py - (ay + t * dy))
            // The strict '<' keeps the earliest segment on ties, which favors positions nearer the
            // cursor's start.
            if (d < bestDist) { bestDist = d; bestIdx = i; bestT = t }
        }
        val along = cumulative[bestIdx] + bestT * (cumulative[bestIdx + 1] - cumulative[bestIdx])
        return Fix(bestIdx, along, bestDist)
    }

    /** Compass bearing (0–360, from north) of the route direction from [alongM]
     *  to [alongM] + [aheadM]. Null if the route has fewer than two points or
     *  the two positions are less than a meter apart. */
    fun headingAhead(alongM: Double, aheadM: Double): Float? {
        if (points.size < 2) return null
        val (ax, ay) = pointAt(alongM)
        val (bx, by) = pointAt(alongM + aheadM)
        if (hypot(bx - ax, by - ay) < 1.0) return null
        // atan2(dx, dy) measures clockwise from north. Adding 360 and taking % 360 maps -90 to
        // 270.
        return ((Math.toDegrees(atan2(bx - ax, by - ay)) + 360) % 360).toFloat()
    }

    /** Compass bearing of the route segment at [index]. */
    fun segmentBearing(index: Int): Float {
        // This needs at least two points. Otherwise the range is empty and coerceIn throws.
        val i = index.coerceIn(0, points.size - 2)
        return ((Math.toDegrees(atan2(xs[i + 1] - xs[i], ys[i + 1] - ys[i])) + 360) % 360).toFloat()
    }

    /** Interpolated plane coordinates of the route point at [alongM]. */
    private fun pointAt(alongM: Double): Pair<Double, Double> {
        val d = alongM.coerceIn(0.0, lengthM)
        // Binary search the segment containing d.
        var lo = 0; var hi = points.size - 1
        while (hi - lo > 1) {
            val mid = (lo + hi) ushr 1
            // With '<=', lo ends on the last point whose cumulative distance is at most d. Equal
            // entries from zero-length segments are handled by the seg > 0 check.
            if (cumulative[mid] <= d) lo = mid else hi = mid
        }
        val seg = cumulative[hi] - cumulative[lo]
        val t = if (seg > 0) (d - cumulative[lo]) / seg else 0.0
        return Pair(xs[lo] + (xs[hi] - xs[lo]) * t, ys[lo] + (ys[hi] - ys[lo]) * t)
    }

    private companion object {
        const val M_PER_DEGREE = 111_320.0
        const val BACKWARD = 30      // allow small backward correction
        const val WINDOW = 300       // forward segments searched each fix
        const val OFFROUTE_M = 60.0  // beyond this assume a bad fix / real detour
    }
}
