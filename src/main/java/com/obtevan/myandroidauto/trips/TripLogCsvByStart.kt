/*
 * Comparator placing trips with earlier start times before later ones.
 */
package com.obtevan.myandroidauto.trips

class TripLogCsvByStart : Comparator<Trip> {
    override fun compare(a: Trip, b: Trip) = compareValues(a.startAt, b.startAt)
}
