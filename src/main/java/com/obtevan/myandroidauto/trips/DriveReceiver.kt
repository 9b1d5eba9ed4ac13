package com.obtevan.myandroidauto.trips

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * The drive signal: Play services' activity recognition reports getting into and out of a
 * vehicle, and [DriveRecorder] is started and stopped with it (a recording started by hand is
 * left alone).
 */
class DriveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        for (e in result.transitionEvents) {
            if (e.activityType != DetectedActivity.IN_VEHICLE) continue
            val recorder = Intent(context, DriveRecorder::class.java)
            if (e.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) ContextCompat.startForegroundService(context, recorder)
            else if (!DriveRecorder.manual) context.stopService(recorder)
        }
    }

    companion object {
        private fun signal(context: Context) = PendingIntent.getBroadcast(context, 7, Intent(context, DriveReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

        /** Asks for the vehicle transitions while the drive-signal mode is on and allowed, else withdraws. */
        fun register(context: Context) {
            try {
                val client = ActivityRecognition.getClient(context)
                if (TripLog.records(context, "recNoCar") && missingPermissions(context).isEmpty()) {
                    val transitions = listOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .map { ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(it).build() }
                    client.requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), signal(context))
                } else {
                    client.removeActivityTransitionUpdates(signal(context))
                }
            } catch (_: Exception) { /* Play services missing: no drive signal */ }
        }

        /** The permissions the drive signal needs that are not granted yet. */
        fun missingPermissions(context: Context): List<String> = listOfNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACTIVITY_RECOGNITION else null,
            Manifest.permission.ACCESS_FINE_LOCATION,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_BACKGROUND_LOCATION else null,
        ).filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    }
}
