/*
 * Sets output to phone when it is currently car; any other value switches it to car.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object ToggleOutput : (CarSession) -> Unit {
    override fun invoke(s: CarSession) { s.setOutput(if (s.getOutput() == "car") "phone" else "car") }
}
