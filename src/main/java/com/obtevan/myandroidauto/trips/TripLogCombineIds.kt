/*
 * Predicate true for trips whose id appears in the given collection.
 */
package com.obtevan.myandroidauto.trips

class TripLogCombineIds(private val ids: Collection<Long>) : (Trip) -> Boolean {
    override fun invoke(t: Trip) = t.id in ids
}
