package com.obtevan.myandroidauto

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.CarSession

/** The car link's local address, where the phone itself fetches what the session hands out. */
val LOCAL_BASE = "http://127.0.0.1:${CarLinkService.PORT}"

/**
 * A screen that works on the running [CarLinkService]'s session: [onLinked] as the session comes
 * or goes (null once the link is off), then [refresh] every second while the screen is resumed.
 */
abstract class LinkedActivity : Activity() {
    var session: CarSession? = null
        private set
    val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            val now = CarLinkService.session
            if (now !== session) {
                session = now
                onLinked()
            }
            refresh()
            handler.postDelayed(this, 1000)
        }
    }

    open fun onLinked() {}

    open fun refresh() {}

    override fun onResume() {
        super.onResume()
        handler.post(tick)
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        super.onPause()
    }
}
