/*
 * Plays a randomly chosen enter and exit animation pair when an activity opens fresh or finishes.
 * install registers the object once on the Application, so later activities get the callbacks too.
 * A pair plays on creation only when there is no saved state, which skips recreation. On pause, a
 * pair plays only when the activity is finishing.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.app.Application
import android.os.Bundle

object PhoneTransitions : Application.ActivityLifecycleCallbacks {
    /**
     * Stops the callbacks from being registered more than once across activities.
     */
    private var installed = false
    /**
     * Each entry pairs an enter animation with its matching exit animation.
     */
    private val pairs = arrayOf(
        R.anim.tr_fade_in to R.anim.tr_fade_out,
        R.anim.tr_zoom_in_enter to R.anim.tr_zoom_in_exit,
        R.anim.tr_zoom_out_enter to R.anim.tr_zoom_out_exit,
        R.anim.tr_from_right to R.anim.tr_to_left,
        R.anim.tr_from_left to R.anim.tr_to_right,
        R.anim.tr_from_bottom to R.anim.tr_to_top,
        R.anim.tr_from_top to R.anim.tr_to_bottom
    )
    fun install(activity: Activity) { if (installed) return; installed = true; activity.application.registerActivityLifecycleCallbacks(this) }
    private fun random(activity: Activity) {
        val (enter, exit) = pairs.random()
        // Exceptions from overriding the transition are caught, so a failed animation does not
        // interrupt the lifecycle callback.
        @Suppress("DEPRECATION") try { activity.overridePendingTransition(enter, exit) } catch (_: Exception) { }
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { if (savedInstanceState == null) random(activity) }
    override fun onActivityPaused(activity: Activity) { if (activity.isFinishing) random(activity) }
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
