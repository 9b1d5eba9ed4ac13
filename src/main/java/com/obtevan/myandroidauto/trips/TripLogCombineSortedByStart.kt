/*
 * Orders trips by start ascending; equal starts compare as zero.
 */
package com.obtevan.myandroidauto.trips

class TripLogCombineSortedByStart : Comparator<Trip> {
    override fun compare(a: Trip, b: Trip) = compareValues(a.startAt, b.startAt)
}
