package com.obtevan.myandroidauto.carlink

import com.obtevan.myandroidauto.music.LiveTrack
import com.obtevan.myandroidauto.music.RadioStation
import kotlin.jvm.internal.Lambda

internal object CarSessionRestoreQueue1 : Lambda<LiveTrack>(0), Function0<LiveTrack> {

    override fun invoke(): LiveTrack {
        return RadioStation.nowPlaying()
    }
}
