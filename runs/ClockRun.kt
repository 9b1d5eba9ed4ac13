package runs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.obtevan.myandroidauto.ClockView
import java.io.File
import java.util.TimeZone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// README, "ClockView example": from here to the end of showClock.
/** What the phone last sent the display program. */
class PhoneState(val timeMs: Long, val zoneId: String, var design: Int, val alarmAt: Long,
                 val white: Boolean, val hud: Boolean, val slideshow: Boolean)

/** Puts the clock on the display program's screen, set from the phone's state. */
fun showClock(activity: Activity, phone: PhoneState): ClockView {
    ClockView.zone = TimeZone.getTimeZone(phone.zoneId)            // the phone's zone
    ClockView.offsetMs = phone.timeMs - System.currentTimeMillis()  // and the phone's clock
    val clock = ClockView(activity).apply {
        design = phone.design
        smooth = true                          // ~30 fps for the moving faces
        alarmAt = phone.alarmAt                // shown while in the future; 0 = none
        white = phone.white                    // analog faces in greys
        hud = phone.hud
        scaleX = if (phone.hud) -1f else 1f    // HUD: mirrored for the windscreen
        playing = phone.slideshow              // the next face every 5 s
        onDesignSwiped = { phone.design = it } // remember the face (and tell the phone)
    }
    activity.setContentView(clock)
    return clock
}

/** The README's example on an 800x480 display; writes two faces, one above the other, to a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
class ClockRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val now = System.currentTimeMillis()
        val phone = PhoneState(now + 42_000, "Asia/Riyadh", 2, now + 8 * 3_600_000,
            white = false, hud = false, slideshow = false)
        val clock = showClock(activity, phone)
        shadowOf(Looper.getMainLooper()).idle()
        val (w, h) = clock.width to clock.height
        val png = Bitmap.createBitmap(w, 2 * h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(png)
        for ((i, design) in listOf(2, 12).withIndex()) {
            clock.design = design
            canvas.save()
            canvas.translate(0f, i * h.toFloat())
            canvas.clipRect(0, 0, w, h)        // the face starts with a full black fill
            clock.draw(canvas)
            canvas.restore()
        }
        val file = File("target/clock-run.png")
        file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("ClockRun: designs 2 and 12 at ${w}x$h -> ${file.absolutePath}")
    }
}
