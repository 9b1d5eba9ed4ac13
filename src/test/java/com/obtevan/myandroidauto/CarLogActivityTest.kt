package com.obtevan.myandroidauto

import android.content.Intent
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarLogActivityTest {

    @Test
    fun showsSharesAndClearsTheLog() {
        val app = RuntimeEnvironment.getApplication()
        CarLog.append(app, "car", "info", "admitted")
        CarLog.append(app, "phone", "warn", "gps lost")
        val activity = Robolectric.buildActivity(CarLogActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.logText)
        assertTrue(text.text.contains("car  info  admitted"))
        assertTrue(text.text.contains("phone  warn  gps lost"))

        activity.findViewById<android.view.View>(R.id.share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(CarLog.read(app), send.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<android.view.View>(R.id.clear).performClick()
        assertEquals("", CarLog.read(app))
        assertEquals(activity.getString(R.string.carlog_empty), text.text.toString())
    }
}
