/*
 * Sets the session's acceptingCars to the flag captured at construction.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

class SetAcceptingCars(private val checked: Boolean) : (CarSession) -> Unit {
    override fun invoke(session: CarSession) { session.acceptingCars = checked }
}
