package com.obtevan.myandroidauto.carlink

/** Mirroring of the phone's screen to the car; the session only asks whether it runs. */
class ScreenMirror {
    @Volatile var isRunning = false
}
