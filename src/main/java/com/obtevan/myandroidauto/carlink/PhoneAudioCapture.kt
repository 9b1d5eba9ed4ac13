package com.obtevan.myandroidauto.carlink

/** Capture of the phone's own sound for the car; the session asks whether it runs and when it
 *  last heard something (elapsedRealtime). */
class PhoneAudioCapture {
    @Volatile var isRunning = false
    @Volatile var lastAudibleAt = 0L
}
