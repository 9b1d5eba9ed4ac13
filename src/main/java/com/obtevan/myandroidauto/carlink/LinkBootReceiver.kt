package com.obtevan.myandroidauto.carlink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.trips.DriveReceiver

/**
 * Re-registers the drive receiver and, unless auto-link has been turned off,
 * starts the car link service in the foreground.
 */
class LinkBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Runs even when auto-link is off.
        DriveReceiver.register(context)
        // A missing preference counts as on.
        if (!context.getSharedPreferences("carsession", Context.MODE_PRIVATE).getBoolean(AUTO_LINK, true)) return
        // Any exception from starting the service is dropped so the receiver still returns
        // normally.
        try {
            ContextCompat.startForegroundService(context, Intent(context, CarLinkService::class.java))
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Key in the "carsession" preferences.
         */
        const val AUTO_LINK = "autolink"
    }
}
