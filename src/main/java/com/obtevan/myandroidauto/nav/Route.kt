package com.obtevan.myandroidauto.nav

/**
 * [distanceM] and [durationS] are the totals shown in the preview summary.
 */
data class Route(
    val points: List<LatLng>,
    /** Maneuver points only, in travel order. */
    val steps: List<RouteStep>,
    val distanceM: Double,
    val durationS: Double,
    /**
     * Cumulative distance (meters) from [points.first] at each point, for
     * segment-level progress calculation.
     */
    val cumulativeM: DoubleArray,
)
