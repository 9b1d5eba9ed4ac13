/*
 * Converts milliseconds to whole seconds as text, truncating: 1999 gives "1".
 */
package com.obtevan.myandroidauto.trips

object TripLogSecondsText : (Long) -> CharSequence {
    override fun invoke(ms: Long) = (ms / 1000).toString()
}
