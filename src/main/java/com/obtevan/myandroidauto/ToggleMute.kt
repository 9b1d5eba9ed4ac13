/*
 * Inverts the session's muted flag each time it is invoked.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object ToggleMute : (CarSession) -> Unit { override fun invoke(session: CarSession) { session.muted = !session.muted } }
