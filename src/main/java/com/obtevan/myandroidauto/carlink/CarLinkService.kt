package com.obtevan.myandroidauto.carlink

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.obtevan.myandroidauto.AppQuit
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.obd.Beeper
import com.obtevan.myandroidauto.obd.ObdLink

/**
 * The link to the car: owns the one [CarSession] while it runs and serves the car over HTTP on
 * [PORT] ([CarLinkServer]), plays on the phone ([PhonePlayer]), reports the phone's status
 * ([PhoneStatus]), runs the session's GPS and OBD link, and ticks its checks once a second.
 */
class CarLinkService : Service() {
    companion object {
        const val PORT = 8765
        private const val CHANNEL = "carlink"

        /** The running service's session; null while the link is off. */
        @Volatile var session: CarSession? = null
            private set
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var s: CarSession
    private lateinit var server: CarLinkServer
    private lateinit var player: PhonePlayer
    private var wasCar = false
    private var speedOver = false
    private var mileageUnder = false
    private var lastReadingAt = 0L

    private val tick = object : Runnable {
        override fun run() {
            s.nav.start()       // once location is granted, while the link runs
            s.checkCarGone()
            s.checkObdGone()
            beep()
            if (s.isCarConnected() != wasCar) {
                wasCar = !wasCar
                log(if (wasCar) "car ${s.carAddress} connected" else "car gone")
                notifyState()
            }
            main.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        s = CarSession(this)
        s.nav.start()
        s.obd = ObdLink(this).also { if (ObdLink.target(this).isNotEmpty()) it.start() }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.carlink_channel), NotificationManager.IMPORTANCE_LOW))
        startForeground(1, notification())
        server = CarLinkServer(this, s).also { it.start() }
        player = PhonePlayer(this, s) { notifyState() }.also { it.start() }
        PhoneStatus.start(this, s)
        session = s
        main.post(tick)
        log("link started on port $PORT")
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        session = null
        server.stop()
        player.stop()
        PhoneStatus.stop(this)
        s.nav.stop()
        s.trips.currentTrip()?.let { s.trips.onLocation(it.points.last(), false, null) }
        s.obd?.stop()
        s.saveNow()
        log("link stopped")
        super.onDestroy()
    }

    fun log(text: String) = try { CarLog.append(this, "phone", "info", text) } catch (_: Exception) {}

    /** One beep as a fresh reading starts to break the speed limit or the mileage floor. */
    private fun beep() {
        val o = s.obd ?: return
        if (o.readingsAt == lastReadingAt || SystemClock.elapsedRealtime() - o.readingsAt > 6000) return
        lastReadingAt = o.readingsAt
        val max = ObdLink.maxSpeed(this)
        val over = max > 0 && (o.readings["0D"]?.let { Math.round(it) > max } ?: false)
        val mileage = s.mileageNow()
        val under = mileage > 0 && mileage < ObdLink.minMileage(this)
        if (ObdLink.beep(this)) {
            if (over && !speedOver) { Beeper.speed(); log("speed over $max km/h: beep") }
            if (under && !mileageUnder) { Beeper.mileage(); log("mileage under ${ObdLink.minMileage(this)} km/L: beep") }
        }
        speedOver = over
        mileageUnder = under
    }

    private fun notification(): Notification = Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_car)
        .setContentTitle(getString(R.string.carlink_title))
        .setContentText(getString(when {
            ::player.isInitialized && player.active -> R.string.carlink_playing_here
            ::s.isInitialized && s.isCarConnected() -> R.string.carlink_connected
            else -> R.string.carlink_waiting
        }))
        .setOngoing(true)
        .addAction(Notification.Action.Builder(null, getString(R.string.carlink_stop_button), AppQuit.pendingIntent(this)).build())
        .build()

    private fun notifyState() = getSystemService(NotificationManager::class.java).notify(1, notification())
}
