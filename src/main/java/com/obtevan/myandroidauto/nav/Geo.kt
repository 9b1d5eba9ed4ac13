package com.obtevan.myandroidauto.nav

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.ranges.coerceIn

/**
 * Minimal spherical/Web-Mercator math.
 *
 * Distances use the haversine formula. [distanceToSegmentM] uses a local
 * equirectangular projection.
 */
object Geo {

    /**
     * Mean Earth radius; every metre result here scales linearly with it.
     */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Great-circle distance between two coordinates, in metres. */
    fun distanceM(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        // Haversine term: 0.01° of latitude alone gives about 6,371,000 × 1.745e-4 ≈ 1112 m.
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) *
            sin(dLon / 2).pow(2)
        return EARTH_RADIUS_M * 2 * asin(sqrt(h))
    }

    /**
     * Shortest distance from [p] to the segment a→b, in metres.
     */
    fun distanceToSegmentM(p: LatLng, a: LatLng, b: LatLng): Double {
        // Project to a flat plane scaled by longitude convergence at p.
        val cosLat = cos(Math.toRadians(p.lat))
        // Longitudes are scaled by cos(p.lat), so at 60° one degree of longitude counts as half a
        // degree of latitude. This only holds for short segments near p.
        val px = Math.toRadians(p.lon) * cosLat
        val py = Math.toRadians(p.lat)
        val ax = Math.toRadians(a.lon) * cosLat
        val ay = Math.toRadians(a.lat)
        val bx = Math.toRadians(b.lon) * cosLat
        val by = Math.toRadians(b.lat)

        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // t is the fraction along a→b of the nearest point. Clamping to 0..1 pins it to an
        // endpoint, and a zero-length segment measures to a.
        val t = if (len2 == 0.0) 0.0
        else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val nx = ax + t * dx
        val ny = ay + t * dy
        // The planar distance is in radians, so multiplying by the radius gives metres.
        return EARTH_RADIUS_M * hypot(px - nx, py - ny)
    }

    /** Initial compass bearing from a to b, in degrees clockwise from north. */
    fun bearing(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns -180..180; this maps it to 0..360, so -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    // ---- Web Mercator "world pixel" space ---------------------------------

    /** Side length in pixels of the whole world map at integer [zoom]. */
    fun worldSize(zoom: Int): Double = TILE_SIZE * 2.0.pow(zoom)

    /**
     * worldSize is 256 at zoom 0 and 512 at zoom 1.
     */
    const val TILE_SIZE = 256

    fun worldX(lon: Double, zoom: Int): Double =
        (lon + 180.0) / 360.0 * worldSize(zoom)

    fun worldY(lat: Double, zoom: Int): Double {
        // Web Mercator's square-map latitude limit; tan and ln diverge towards the poles. y grows
        // southward, and lat 0 gives 128 at zoom 0.
        val clamped = lat.coerceIn(-85.0511, 85.0511)
        val rad = Math.toRadians(clamped)
        val y = (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0
        return y * worldSize(zoom)
    }

    /** Inverse of [worldX]. */
    fun lonFromWorldX(x: Double, zoom: Int): Double =
        x / worldSize(zoom) * 360.0 - 180.0

    /** Inverse of [worldY]. */
    fun latFromWorldY(y: Double, zoom: Int): Double {
        // Not clamped, so y outside 0..worldSize returns latitudes beyond ±85.0511.
        val n = PI - 2.0 * PI * y / worldSize(zoom)
        return Math.toDegrees(atan(Math.sinh(n)))
    }
}
