/*
 * Lowers the session volume by 10 on each call, writing through its setter.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object VolumeDown : (CarSession) -> Unit { override fun invoke(session: CarSession) { session.volume = session.volume - 10 } }
