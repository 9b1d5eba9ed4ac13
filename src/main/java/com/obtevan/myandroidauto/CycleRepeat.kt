/*
 * Advances the session repeat mode from none to all to one, then back to none.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object CycleRepeat : (CarSession) -> Unit {
    override fun invoke(session: CarSession) {
        // Any other value, including unexpected strings, falls back to none.
        session.repeat = when (session.repeat) { "none" -> "all"; "all" -> "one"; else -> "none" }
    }
}
