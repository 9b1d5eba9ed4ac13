/*
 * Predicate true only for the trip whose id equals id.
 */
package com.obtevan.myandroidauto.trips

class TripLogDeleteById(private val id: Long) : (Trip) -> Boolean {
    override fun invoke(t: Trip) = t.id == id
}
