/*
 * Calls markPhoneStart on the session before asking it for the next track.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object NextTrack : (CarSession) -> Unit { override fun invoke(session: CarSession) { session.markPhoneStart(); session.next() } }
