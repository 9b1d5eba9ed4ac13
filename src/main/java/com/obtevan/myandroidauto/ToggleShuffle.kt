/*
 * Inverts the session's shuffle flag each time it is invoked.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object ToggleShuffle : (CarSession) -> Unit { override fun invoke(session: CarSession) { session.shuffle = !session.shuffle } }
