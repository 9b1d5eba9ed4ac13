/*
 * Starts the session's OBD link only if it exists and is not running.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object StartObd : (CarSession) -> Unit { override fun invoke(s: CarSession) { s.obd?.let { if (!it.isRunning) it.start() } } }
