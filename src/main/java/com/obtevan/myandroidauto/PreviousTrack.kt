/*
 * Calls markPhoneStart on the session, then moves to the previous track.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object PreviousTrack : (CarSession) -> Unit { override fun invoke(session: CarSession) { session.markPhoneStart(); session.previous() } }
