/*
 * Comparator putting trips with earlier start times first.
 */
package com.obtevan.myandroidauto.trips

class TripLogSyncByStart : Comparator<Trip> {
    override fun compare(a: Trip, b: Trip) = compareValues(a.startAt, b.startAt)
}
