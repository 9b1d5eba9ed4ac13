/*
 * Predicate matching trips whose id is contained in ids; lookup uses contains.
 */
package com.obtevan.myandroidauto.trips

class TripLogDeleteIds(private val ids: Collection<Long>) : (Trip) -> Boolean {
    override fun invoke(t: Trip) = t.id in ids
}
