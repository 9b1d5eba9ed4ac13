/*
 * Function object that tells the given session to stop navigation.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object StopNavigation : (CarSession) -> Unit { override fun invoke(session: CarSession) { session.stopNavigation() } }
