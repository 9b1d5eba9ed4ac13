/*
 * Lets callers trigger an ImageButton's click as a plain function call.
 */
package com.obtevan.myandroidauto

import android.widget.ImageButton

class ClickButton(private val button: ImageButton) : () -> Unit {
    override fun invoke() = click()
    fun click() { button.performClick() }
}
