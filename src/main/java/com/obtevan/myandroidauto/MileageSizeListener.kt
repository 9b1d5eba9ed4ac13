/*
 * Keeps a mileage text-size label in step with a SeekBar and, when the user drags the bar, passes
 * the chosen size to ObdLink.
 */
package com.obtevan.myandroidauto

import android.widget.SeekBar
import android.widget.TextView

import com.obtevan.myandroidauto.obd.ObdLink

class MileageSizeListener(
    private val sizeLabel: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(
        bar: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        // Progress is offset by 20, so progress 0 means 20 sp and progress 10 gives 30.
        val sizeSp = progress + 20

        sizeLabel.text =
            activity.getString(
                R.string.mileage_size,
                sizeSp
            )

        // Progress set from code only refreshes the label and is never written to ObdLink.
        if (fromUser) {
            ObdLink.setMileageSize(
                activity,
                sizeSp
            )
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar) {}

    override fun onStopTrackingTouch(bar: SeekBar) {}
}
