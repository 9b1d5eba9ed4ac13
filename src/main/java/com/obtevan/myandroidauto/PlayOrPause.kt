/*
 * Pauses if the session is playing and the activity heard it; otherwise marks a phone start and
 * resumes.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

class PlayOrPause(private val activity: MainActivity) : (CarSession) -> Unit {
    override fun invoke(s: CarSession) {
        if (s.isPlaying() && activity.heard(s)) s.pause() else { s.markPhoneStart(); s.resume() }
    }
}
