package com.obtevan.myandroidauto

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View.MeasureSpec
import java.time.Duration
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** ClockView is instrumented so that its System.currentTimeMillis() is Robolectric's clock, which the looper moves. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.obtevan.myandroidauto"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dp = app.resources.displayMetrics.density

    @After
    fun resetPhoneTime() { ClockView.zone = null; ClockView.offsetMs = 0 }

    private fun laidOut(w: Int, h: Int) = ClockView(app).apply {
        measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
    }

    /** A fling from the middle by (dx, dy) dp in 40 ms, given to the view in its own coordinates. */
    private fun fling(view: ClockView, dx: Float, dy: Float = 0f) =
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            val e = MotionEvent.obtain(0, i * 20L, action, 400 + dx * dp * i / 2, 240 + dy * dp * i / 2, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
        }

    @Test
    fun drawsEveryDesignWideAndTall() {
        for ((w, h) in listOf(800 to 480, 480 to 800)) {
            val view = laidOut(w, h)
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val px = IntArray(w * h)
            for (design in 0 until ClockView.DESIGNS) {
                view.design = design
                view.draw(Canvas(bitmap))
                bitmap.getPixels(px, 0, w, 0, 0, w, h)
                val lit = px.count { it and 0xFFFFFF != 0 }
                assertTrue("design $design at ${w}x$h: $lit pixels lit", lit > w * h / 50)
            }
        }
    }

    @Test
    fun designWrapsAndLongSidewaysFlingsStepIt() {
        val view = laidOut(800, 480)
        val swiped = mutableListOf<Int>()
        view.onDesignSwiped = { swiped += it }
        view.design = -1
        assertEquals(17, view.design)
        view.design = 18
        assertEquals(0, view.design)

        view.design = 17
        fling(view, -50f)                  // leftwards, 50 dp: the next design, wrapped
        assertEquals(0, view.design)
        fling(view, -49f)                  // too short
        fling(view, -60f, -200f)           // mostly vertical
        assertEquals(0, view.design)
        view.scaleX = -1f                  // mirrored (HUD): the same fling goes back
        fling(view, -50f)
        assertEquals(17, view.design)
        assertEquals(listOf(0, 17), swiped)
    }

    @Test
    fun slideshowMovesOnAfterItsPeriodOnlyWhilePlaying() {
        val view = ClockView(app)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        val swiped = mutableListOf<Int>()
        view.onDesignSwiped = { swiped += it }
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(12))
        view.playing = true
        looper.idleFor(Duration.ofMillis(4_000))
        assertEquals(emptyList<Int>(), swiped)
        looper.idleFor(Duration.ofMillis(1_900))  // ticks fall on whole seconds
        assertEquals(listOf(1), swiped)
        view.playing = false
        looper.idleFor(Duration.ofSeconds(12))
        assertEquals(listOf(1), swiped)
        assertEquals(1, view.design)
    }

    @Test
    fun handsAndSmoothDesigns() {
        val all = 0 until ClockView.DESIGNS
        assertEquals(listOf(0, 2, 4, 5), all.filter { ClockView.isHands(it) })
        // Also the calendar's square face, the orbit, the dashboard and the progress bars.
        assertEquals(listOf(0, 2, 4, 5, 6, 13, 16, 17), all.filter { ClockView.movesSmoothly(it) })
    }

    @Test
    fun phoneNowIsInThePhonesZoneAndClock() {
        ClockView.zone = TimeZone.getTimeZone("Asia/Kolkata")        // UTC+5:30
        ClockView.offsetMs = 2 * 3_600_000L                         // the phone 2 h ahead
        val now = ClockView.phoneNow()
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = ShadowSystem.currentTimeMillis() }
        fun minuteOfDay(c: Calendar) = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        assertEquals((minuteOfDay(utc) + 330 + 120) % 1440, minuteOfDay(now))
        ClockView.zone = null
        assertEquals(TimeZone.getDefault().id, ClockView.phoneNow().timeZone.id)
    }

    @Test
    fun hijriDateIsTheTabularCivilCalendar() {
        fun hijri(y: Int, m: Int, d: Int) = ClockView.hijriDate(GregorianCalendar(y, m - 1, d))
        assertEquals(Triple(1445, 9, 1), hijri(2024, 3, 11))     // 1 Ramadan, as in Umm al-Qura
        assertEquals(Triple(1445, 8, 19), hijri(2024, 2, 29))
        assertEquals(Triple(1446, 9, 1), hijri(2025, 3, 1))
        // Umm al-Qura began 1446 on 7 July 2024; the civil calendar (1445 a leap year) a day later.
        assertEquals(Triple(1445, 12, 30), hijri(2024, 7, 7))
        assertEquals(Triple(1446, 1, 1), hijri(2024, 7, 8))
    }
}
