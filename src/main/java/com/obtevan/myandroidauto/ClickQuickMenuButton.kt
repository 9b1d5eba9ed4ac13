/*
 * Turns an ImageButton into a function where each call performs its click.
 */
package com.obtevan.myandroidauto

import android.widget.ImageButton

class ClickQuickMenuButton(private val button: ImageButton) : () -> Unit {
    override fun invoke() = click()
    fun click() { button.performClick() }
}
