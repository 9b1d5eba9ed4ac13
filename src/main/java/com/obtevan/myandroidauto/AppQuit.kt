package com.obtevan.myandroidauto

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.music.MusicService
import com.obtevan.myandroidauto.trips.DriveRecorder

/**
 * The "quit app" path. Finishing the Activity alone is not enough: the `DriveRecorder`,
 * `CarLinkService` and `MusicService` are services that keep running independently of any
 * Activity. This stops each of those services, then kills this process so nothing lingers, while a
 * fresh launch comes up clean.
 */
class AppQuit : BroadcastReceiver() {

    /**
     * The delayed kill in quit() fires after this returns, so the broadcast completes first.
     */
    override fun onReceive(context: Context, intent: Intent) {
        quit(context)
    }

    companion object {
        /**
         * Request code 99 and the same Intent on every call give callers one shared PendingIntent.
         * FLAG_IMMUTABLE stops senders from altering the broadcast.
         */
        fun pendingIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context, 99,
                Intent(context, AppQuit::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        fun quit(context: Context) {
            val app = context.applicationContext
            // Stop every service that could be running (each is a no-op if not started).
            try { app.stopService(Intent(app, DriveRecorder::class.java)) } catch (_: Exception) {}
            // Each stop has its own try, so a failure stopping one service still lets the others
            // be stopped.
            try { app.stopService(Intent(app, CarLinkService::class.java)) } catch (_: Exception) {}
            try { app.stopService(Intent(app, MusicService::class.java)) } catch (_: Exception) {}
            // Then kill the process after a short delay, so a caller's finish() can complete
            // before the process dies.
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs 1500 ms later on the main looper, queued behind work already posted there.
                android.os.Process.killProcess(android.os.Process.myPid())
            }, 1500)
        }
    }
}
