package com.obtevan.myandroidauto.carlink

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** The accessibility service that lets touches on the car reach the mirrored phone screen;
 *  [instance] is set while the user has it switched on and it is connected. */
class MirrorTouch : AccessibilityService() {
    override fun onServiceConnected() { instance = this }
    override fun onDestroy() { instance = null; super.onDestroy() }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    companion object {
        @Volatile var instance: MirrorTouch? = null
    }
}
