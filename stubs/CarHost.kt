/*
 * Call connect first: it moves the session to CREATED and the car's lifecycle to RESUMED, then
 * hands over the surface. shown idles the main looper before asking the top screen, and tap and
 * submit ignore completion.
 */
package stubs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.car.app.OnDoneCallback
import androidx.car.app.Session
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the Android Auto host, over app-testing's TestCarContext: connects a car app's
 * session as the host does, lends it a map surface that draws onto [map], asks the top screen for
 * its template and passes the driver's taps and searches on.
 */
class CarHost(context: Context, width: Int = 800, height: Int = 480) {
    val car: TestCarContext = TestCarContext.createCarContext(context)
    val map: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val screens get() = car.getCarService(TestScreenManager::class.java)
    val navigation get() = car.getCarService(TestNavigationManager::class.java)
    val surface get() = car.getCarService(TestAppManager::class.java).surfaceCallback!!

    fun connect(session: Session) {
        SessionController(session, car, Intent()).moveToState(Lifecycle.State.CREATED)
        // SessionController moves only the session's own lifecycle; the screens follow the car's.
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        surface.onSurfaceAvailable(SurfaceContainer(CarSurface(map), map.width, map.height, 160))
    }

    /** The template the host shows: the top screen's, once the main thread has caught up. */
    fun shown(): Template {
        shadowOf(Looper.getMainLooper()).idle()
        return screens.top.onGetTemplate()
    }

    fun tap(click: OnClickDelegate?) = click!!.sendClick(done)

    fun submit(text: String) = (shown() as SearchTemplate).searchCallbackDelegate.sendSearchSubmitted(text, done)

    private val done = object : OnDoneCallback {}
}
