package com.obtevan.myandroidauto.carlink

import com.obtevan.myandroidauto.music.LiveTrack
import com.obtevan.myandroidauto.music.RadioStation
import kotlin.jvm.internal.Lambda

internal object CarSessionFollowStation1 : Lambda<LiveTrack>(0), Function0<LiveTrack> {

    /**
     * Calls RadioStation.nowPlaying() on every invoke and holds no state itself.
     */
    override fun invoke(): LiveTrack {
        return RadioStation.nowPlaying()
    }
}
