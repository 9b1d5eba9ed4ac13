/*
 * Orders trips by ascending start time, earliest first.
 */
package com.obtevan.myandroidauto.trips

class TripLogImportCsvByStart : Comparator<Trip> {
    override fun compare(a: Trip, b: Trip) = compareValues(a.startAt, b.startAt)
}
