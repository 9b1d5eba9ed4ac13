/*
 * Shows a multi-choice dialog listing every parameter in ObdParams.ALL, pre-ticked from the stored
 * monitor ids, and edits a working copy of that list as boxes change. A tick beyond MAX_MONITOR is
 * undone with a toast. Only OK saves the copy through ObdLink.setMonitorIds and then calls onDone;
 * Cancel drops it.
 */
package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import com.obtevan.myandroidauto.R

/** Lets the user choose which parameters are monitored (up to a fixed maximum). */
object ObdMonitorPicker {

    fun show(activity: Activity, onDone: () -> Unit) {
        val all = ObdParams.ALL
        val chosen = ObdLink.monitorIds(activity).toMutableList()
        val labels = all.map { "${it.name} (${it.unit})" }.toTypedArray()
        // Indexed like labels and all, so the callback's which maps straight to a parameter;
        // stored ids missing from ALL still count toward the maximum.
        val checked = all.map { it.id in chosen }.toBooleanArray()
        val max = ObdParams.MAX_MONITOR

        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(activity.getString(R.string.obd_monitor_title, max))
            .setMultiChoiceItems(labels, checked) { d, which, isChecked ->
                val id = all[which].id
                if (isChecked) {
                    if (chosen.size >= max) {                  // can't exceed the maximum
                        (d as AlertDialog).listView.setItemChecked(which, false)
                        // Reset together with the list view so both show the tick undone.
                        checked[which] = false
                        Toast.makeText(activity,
                            activity.getString(R.string.obd_monitor_max, max),
                            Toast.LENGTH_SHORT).show()
                    } else if (id !in chosen) {
                        // With max 4 and 3 chosen, a fourth tick is added here; a fifth is
                        // rejected above.
                        chosen += id
                    }
                } else {
                    chosen -= id
                }
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ObdLink.setMonitorIds(activity, chosen)
                onDone()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create().show()
    }
}
