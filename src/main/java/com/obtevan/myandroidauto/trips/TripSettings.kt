package com.obtevan.myandroidauto.trips

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context

import com.obtevan.myandroidauto.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

// The trip-mode choice dialog and the permission requests for the Drive-signal mode.
object TripSettings {
    const val REQUEST_DRIVE = 42
    /**
     * Distinct codes let the result callback tell the two permission steps apart.
     */
    const val REQUEST_DRIVE_BG = 43   // "allow all the time" follow-up (background location)

    // offer the recording modes as toggles. The Drive-signal row is dropped when Google Play services
    // are not available. onChanged runs after the choices are saved.
    fun show(activity: Activity, onChanged: () -> Unit = {}) {
        // The order matters: the Drive-signal row, when shown, is always index 2.
        val keys = listOfNotNull("recNav", "recCar", if (hasGoogleServices(activity)) "recNoCar" else null)
        val labels = keys.map { activity.getString(when (it) {
            "recNav" -> R.string.trip_mode_nav
            "recCar" -> R.string.trip_mode_car
            else -> R.string.trip_mode_always
        }) }
        // The listener updates these saved states in place; Cancel discards the changes.
        val checked = BooleanArray(keys.size) { TripLog.records(activity, keys[it]) }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.trip_mode_title)
            .setMultiChoiceItems(labels.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // save all the toggles, then act on the Drive-signal row in the state it ends up in
                for (i in keys.indices) TripLog.setRecords(activity, keys[i], checked[i])
                // Without the Drive-signal row, index 2 is absent and getOrElse gives false.
                if (checked.getOrElse(2) { false }) askPermissions(activity) else DriveReceiver.register(activity)
                onChanged()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Any failure, including a missing Play services class, counts as unavailable.
     */
    fun hasGoogleServices(context: Context): Boolean = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
    } catch (_: Throwable) { false }

    // request the missing foreground permissions first, then background location as a separate step;
    // the receiver is registered either way.
    fun askPermissions(activity: Activity, afterResult: Int = 0) {
        val missing = DriveReceiver.missingPermissions(activity)
        // the two-step background grant: if the foreground permissions are already granted but
        // background location is still missing, ask for it now (the "allow all the time" follow-up).
        val foreground = missing.filter { it != Manifest.permission.ACCESS_BACKGROUND_LOCATION }
        val needBackground = foreground.isEmpty() && Manifest.permission.ACCESS_BACKGROUND_LOCATION in missing
        when {
            // Foreground permissions are asked only on the first call, so a denial is not asked
            // again in a loop.
            afterResult == 0 && foreground.isNotEmpty() ->
                activity.requestPermissions(foreground.toTypedArray(), REQUEST_DRIVE)
            // Background location is asked once, after the foreground grant, and never again after
            // its own result.
            afterResult != REQUEST_DRIVE_BG && needBackground ->
                activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQUEST_DRIVE_BG)
        }
        // Registered whether or not anything was granted.
        DriveReceiver.register(activity)
    }
}
