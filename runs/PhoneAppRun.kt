package runs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.CompoundButton
import com.obtevan.myandroidauto.MainActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.addSongs
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.later
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Stubs
import java.io.File
import java.time.Duration

/**
 * The phone app's start: MainActivity under Robolectric with the stand-ins up and four songs on
 * the phone; the car link is switched on as the user does and serves the car on
 * 127.0.0.1:8765 for -Drun.seconds (60 by default), while the screen is written to
 * target/phone-app.png every three seconds. -Drun.open=music|nav|trips opens that screen on top.
 *
 *     mvn -B test -Dtest=PhoneAppRun -Drun.seconds=120
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp")
class PhoneAppRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Stubs.start()
        later(60)
        addSongs()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<CompoundButton>(R.id.carLink).performClick()
        val service = Robolectric.buildService(CarLinkService::class.java, shadowOf(app).nextStartedService).create()
        val seconds = System.getProperty("run.seconds", "60").toLong()
        println("PhoneAppRun: the car link serves http://127.0.0.1:${CarLinkService.PORT} for $seconds s, e.g.\n" +
            "  curl 'http://127.0.0.1:${CarLinkService.PORT}/api/hello?car=my-car'\n" +
            "  curl 'http://127.0.0.1:${CarLinkService.PORT}/api/browse?id=songs'")
        System.getProperty("run.open")?.let { open ->
            controller.get().findViewById<android.view.View>(mapOf("music" to R.id.chooseMusic, "nav" to R.id.chooseDestination,
                "trips" to R.id.openTrips).getValue(open)).performClick()
        }
        var shown = controller.get() as android.app.Activity
        val png = File("target/phone-app.png")
        val until = System.currentTimeMillis() + seconds * 1000
        var next = 0L
        while (System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() < next) continue
            next = System.currentTimeMillis() + 3000
            shadowOf(shown).nextStartedActivity?.let { shown = Robolectric.buildActivity(Class.forName(it.component!!.className)
                .asSubclass(android.app.Activity::class.java), it).setup().get() }
            val view = shown.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PhoneAppRun: screen -> ${png.absolutePath}")
        }
        service.destroy()
    }
}
