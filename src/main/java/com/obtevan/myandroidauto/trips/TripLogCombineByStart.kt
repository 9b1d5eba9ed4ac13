/*
 * Orders trips by ascending start time, earliest trip first.
 */
package com.obtevan.myandroidauto.trips

class TripLogCombineByStart : Comparator<Trip> {
    override fun compare(a: Trip, b: Trip) = compareValues(a.startAt, b.startAt)
}
