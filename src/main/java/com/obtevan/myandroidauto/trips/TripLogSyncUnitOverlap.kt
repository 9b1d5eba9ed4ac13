package com.obtevan.myandroidauto.trips

// true for a trip recorded by the unit whose time overlaps a trip from another source
class TripLogSyncUnitOverlap(private val list: List<Trip>) : (Trip) -> Boolean {
    override fun invoke(u: Trip): Boolean {
        if (u.source != "unit") return false
        // Strict comparisons: a trip ending exactly when another starts does not overlap.
        return list.any { p -> p.source != "unit" && p.startAt < u.endAt && u.startAt < p.endAt }
    }
}
