package com.obtevan.myandroidauto.trips

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.nav.LatLng

/**
 * Records a drive from the phone's own location fixes into the trip log while it runs, started by
 * hand ([toggleManual]) or by the drive signal ([DriveReceiver]). Stopping it closes the trip.
 */
class DriveRecorder : Service() {
    private lateinit var log: TripLog
    private var last: LatLng? = null
    // An object with every method, not a lambda: SDK 26-29 call the other methods too.
    private val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            last = LatLng(loc.latitude, loc.longitude).also { log.onLocation(it, true, null, if (manual) "manual" else "drive") }
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }
    private val locations get() = getSystemService(LOCATION_SERVICE) as LocationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        log = TripLog(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.drive_channel), NotificationManager.IMPORTANCE_LOW))
        // Id 2: the car link's notification is 1.
        startForeground(2, Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_record)
            .setContentTitle(getString(R.string.drive_recording)).setContentText(getString(R.string.drive_recording_text))
            .setOngoing(true).build())
        try {
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        } catch (_: SecurityException) { /* no location permission: nothing to record */ }
    }

    override fun onDestroy() {
        locations.removeUpdates(listener)
        last?.let { log.onLocation(it, false, null) }
        manual = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "drive"

        /** A recording started by hand is running. */
        @Volatile var manual = false

        fun toggleManual(context: Context) {
            val intent = Intent(context, DriveRecorder::class.java)
            if (manual) { manual = false; context.stopService(intent) }
            // Without location permission there is nothing to record, and Android 14 refuses the
            // location service's startForeground.
            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                manual = true; ContextCompat.startForegroundService(context, intent)
            }
        }
    }
}
