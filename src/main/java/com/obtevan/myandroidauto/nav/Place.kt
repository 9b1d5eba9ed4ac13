/*
 * Holds a named destination with its address and coordinates for route planning.
 */
package com.obtevan.myandroidauto.nav

data class Place(
    val name: String,
    val address: String,
    val location: LatLng,
)
