/*
 * Flips engine sound by passing the negation of engineOn to setEngineSound.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object ToggleEngineSound : (CarSession) -> Unit { override fun invoke(s: CarSession) { s.setEngineSound(!s.engineOn) } }
