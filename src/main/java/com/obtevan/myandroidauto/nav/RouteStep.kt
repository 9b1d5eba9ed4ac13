package com.obtevan.myandroidauto.nav

/**
 * Built by Routing.parseOne; pointIndex never decreases from one step to the next.
 */
data class RouteStep(
    val type: String,       // OSRM maneuver type
    val modifier: String?,  // maneuver direction, null when absent
    val exit: Int,          // roundabout exit number
    val drivingSide: String,
    val road: String,       // road name of the step
    val location: LatLng,   // where the maneuver happens
    val pointIndex: Int,    // index into Route.points where the maneuver lies
)
