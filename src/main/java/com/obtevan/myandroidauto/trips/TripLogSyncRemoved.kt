package com.obtevan.myandroidauto.trips

import org.json.JSONObject

/**
 * Matches trips whose id, as decimal text, is a key of removed; the values are ignored.
 */
class TripLogSyncRemoved(private val removed: JSONObject) : (Trip) -> Boolean {
    override fun invoke(t: Trip) = removed.has(t.id.toString())
}
