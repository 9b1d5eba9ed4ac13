package com.obtevan.myandroidauto

import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.CarSession
import com.obtevan.myandroidauto.obd.ObdLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<CarLinkService>? = null
    private lateinit var a: MainActivity
    private lateinit var ids: List<Long>

    @Before
    fun up() {
        Stubs.start()
        later(60)
        ids = addSongs()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun down() { service?.destroy() }

    /** Turns the link on as the user does; the system then creates the service it asked for. */
    private fun link(): CarSession {
        a.findViewById<CompoundButton>(R.id.carLink).performClick()
        service = Robolectric.buildService(CarLinkService::class.java, shadowOf(app).nextStartedService).create()
        later(1)
        return a.session!!
    }

    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())
    private fun led(label: String) = a.window.decorView.all().filterIsInstance<ImageButton>().single { it.contentDescription == label }
    private fun ImageButton.colour() = (background as GradientDrawable).color!!.defaultColor
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun click(id: Int) = dialog().findViewById<View>(id).performClick()
    private fun drag(bar: SeekBar, to: Int) { bar.progress = to; shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar) }

    @Test
    fun theScreenDrivesTheLinkTheSessionAndTheStatusBar() {
        assertEquals(-0x777778, led("Car").colour())                       // grey while off
        val s = link()
        assertTrue(a.findViewById<CompoundButton>(R.id.carLink).isChecked)
        assertEquals(-0x2A00, led("Car").colour())                        // waiting for a car
        s.admit("car-a")
        later(1)
        assertEquals(-0xFF198A, led("Car").colour())

        s.play("songs|${ids[0]}")
        s.volume = 50
        a.findViewById<View>(R.id.audioSettings).performClick()
        click(R.id.volumeUp); assertEquals(60, s.volume)
        click(R.id.volumeDown); click(R.id.volumeDown); assertEquals(40, s.volume)
        drag(dialog().findViewById(R.id.volumeBar), 25); assertEquals(25, s.volume)
        click(R.id.mute); assertTrue(s.muted)
        click(R.id.evenVolume); assertTrue(s.evenVolume)
        click(R.id.shuffleButton); assertTrue(s.shuffle)
        click(R.id.repeatButton); click(R.id.repeatButton); assertEquals(CarSession.REPEAT_ONE, s.repeat)
        click(R.id.next); click(R.id.next); assertEquals(0, s.musicJson().getLong("positionMs"))
        drag(dialog().findViewById(R.id.timeline), 1_000); assertEquals(1_000, s.musicJson().getLong("positionMs"))
        click(R.id.playPause); assertFalse(s.isPlaying())                  // heard in the car: pauses
        click(R.id.outputSwitch); assertEquals(CarSession.OUTPUT_PHONE, s.getOutput())
        click(R.id.playPause); assertTrue(s.isPlaying() && s.phoneStartAt > 0)   // not heard yet: plays on the phone
        dialog().dismiss()

        a.findViewById<View>(R.id.acceptCars).performClick(); assertFalse(s.acceptingCars)
        a.findViewById<View>(R.id.layoutObd).performClick(); assertEquals(CarSession.LAYOUT_OBD, s.layout)
        a.findViewById<View>(R.id.layoutClock).performClick(); assertEquals(CarSession.LAYOUT_CLOCK, s.layout)
        a.findViewById<View>(R.id.styleNight).performClick(); assertEquals("night", s.mapStyle)

        ObdLink.setTarget(app, ObdLink.SIMULATOR, "Simulator")
        s.obd!!.start()
        waitFor(20_000) { led("OBD").colour() == -0xFF198A }
        led("Car").performClick()                                           // clicks the link's fab: off
        assertEquals(CarLinkService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy(); service = null
        later(1)                                                            // the next tick shows it off
        assertEquals(-0x777778 to -0x777778, led("Car").colour() to led("OBD").colour())
        assertEquals(a.getString(R.string.carlink_status_off), a.findViewById<TextView>(R.id.carLinkStatus).text.toString())
        assertFalse(a.findViewById<View>(R.id.acceptCars).isEnabled)
    }

    @Test
    fun mileageBarsKeepOnlyUserChanges() {
        val size = a.findViewById<SeekBar>(R.id.mileageSize)
        size.progress = 10
        assertEquals(70, ObdLink.mileageSize(app))
        shadowOf(size).onSeekBarChangeListener.onProgressChanged(size, 10, true)
        assertEquals(30, ObdLink.mileageSize(app))
        val visibility = a.findViewById<SeekBar>(R.id.mileageVisibility)
        visibility.progress = 80
        assertEquals(10, ObdLink.mileageVisibility(app))
        shadowOf(visibility).onSeekBarChangeListener.onProgressChanged(visibility, 80, true)
        assertEquals(80, ObdLink.mileageVisibility(app))
    }

    @Test
    fun obdPickersStoreTheChoiceAndRestartTheLink() {
        val s = link()
        assertFalse(s.obd!!.isRunning)
        a.findViewById<View>(R.id.obdAdapter).performClick()                // asks for Bluetooth once,
        if (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true) a.findViewById<View>(R.id.obdAdapter).performClick()
        (shadowOf(dialog()).view as ListView).performItemClick(null, 1, 0)   // then lists Wi-Fi, Simulator, Off
        assertEquals(ObdLink.SIMULATOR, ObdLink.target(app))
        assertTrue(s.obd!!.isRunning)
        s.obd!!.stop()
        a.findViewById<View>(R.id.obdMonitor).performClick()
        shadowOf(dialog()).clickOnItem(5)                                    // the 5 s mileage, not shown yet
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        later(0)
        assertEquals("KMPL5" to 7, ObdLink.monitorIds(app).last() to ObdLink.monitorIds(app).size)
        assertTrue(s.obd!!.isRunning)
        s.obd!!.stop()
    }

    @Test
    fun theMoveAudioQuestionsComeOnceAndDoWhatTheySay() {
        val s = link()
        s.play("songs|${ids[0]}")
        s.askMoveToPhone = true
        later(1)
        val asked = dialog()
        later(2)
        assertTrue(asked === dialog() && asked.isShowing)
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        later(0)
        assertEquals(CarSession.OUTPUT_PHONE to true, s.getOutput() to s.isPlaying())
        s.askMoveToCar = true
        later(1)
        assertNotNull(dialog().takeIf { it !== asked })
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        later(2)
        assertFalse(s.askMoveToCar)
        assertEquals(CarSession.OUTPUT_PHONE, s.getOutput())
        assertNull(ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing })
    }
}
