/*
 * Writes the flag captured at construction to the session's evenVolume when invoked.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

class SetEvenVolume(private val checked: Boolean) : (CarSession) -> Unit {
    override fun invoke(session: CarSession) { session.evenVolume = checked }
}
