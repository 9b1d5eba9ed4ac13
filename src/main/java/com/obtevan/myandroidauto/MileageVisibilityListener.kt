/*
 * Shows a SeekBar's progress in the mileage visibility label and hands changes the user makes to
 * ObdLink unchanged.
 */
package com.obtevan.myandroidauto

import android.widget.SeekBar
import android.widget.TextView

import com.obtevan.myandroidauto.obd.ObdLink

class MileageVisibilityListener(
    private val visLabel: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(
        bar: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        visLabel.text =
            activity.getString(
                R.string.mileage_visibility,
                progress
            )

        // Changes made from code update the label only; the raw progress, with no offset, goes to
        // ObdLink.
        if (fromUser) {
            ObdLink.setMileageVisibility(
                activity,
                progress
            )
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar) {}

    override fun onStopTrackingTouch(bar: SeekBar) {}
}
