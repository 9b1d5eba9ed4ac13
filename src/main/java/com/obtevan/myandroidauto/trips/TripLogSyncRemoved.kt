package com.obtevan.myandroidauto.trips

import org.json.JSONObject

/**
 * Matches trips whose id, as decimal text, is a key of removed with a positive time (a negative
 * one marks a trip imported back after its removal).
 */
class TripLogSyncRemoved(private val removed: JSONObject) : (Trip) -> Boolean {
    override fun invoke(t: Trip) = removed.optLong(t.id.toString()) > 0
}
