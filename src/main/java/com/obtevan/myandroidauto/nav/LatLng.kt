package com.obtevan.myandroidauto.nav

/** A WGS84 coordinate in degrees; compared by value, as [Place] is. */
data class LatLng(val lat: Double, val lon: Double)
