/*
 * Copies the SeekBar's progress into the session volume, reading it when invoked rather than at
 * construction.
 */
package com.obtevan.myandroidauto

import android.widget.SeekBar

import com.obtevan.myandroidauto.carlink.CarSession

class SetVolumeFromBar(private val bar: SeekBar) : (CarSession) -> Unit {
    override fun invoke(session: CarSession) { session.volume = bar.progress }
}
