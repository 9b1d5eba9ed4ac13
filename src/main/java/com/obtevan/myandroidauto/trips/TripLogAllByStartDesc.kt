/*
 * Orders trips by start time, latest first, for sorting lists.
 */
package com.obtevan.myandroidauto.trips

class TripLogAllByStartDesc : Comparator<Trip> {
    override fun compare(a: Trip, b: Trip) = compareValues(b.startAt, a.startAt) // newest first
}
