/*
 * Seeks the session to the SeekBar's progress, read at call time and widened to Long.
 */
package com.obtevan.myandroidauto

import android.widget.SeekBar

import com.obtevan.myandroidauto.carlink.CarSession

class SeekToProgress(private val bar: SeekBar) : (CarSession) -> Unit {
    override fun invoke(session: CarSession) { session.seek(bar.progress.toLong()) }
}
