/*
 * Function object that passes a fixed index to the session's pickEngine.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

class PickEngine(private val i: Int) : (CarSession) -> Unit { override fun invoke(s: CarSession) { s.pickEngine(i) } }
