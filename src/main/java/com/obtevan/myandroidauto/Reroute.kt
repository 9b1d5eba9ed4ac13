/*
 * Function object that asks the given session to reroute.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object Reroute : (CarSession) -> Unit { override fun invoke(session: CarSession) { session.reroute() } }
