package runs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarText
import androidx.car.app.model.Distance
import androidx.car.app.model.ItemList
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import com.obtevan.myandroidauto.nav.NavCarAppService
import com.obtevan.myandroidauto.waitFor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.CarHost
import stubs.Stubs

/**
 * The Android Auto navigation app in the host's stand-in (app-testing, stubs/CarHost): the
 * phone's GPS in Bengaluru, a search for Cubbon Park, its route preview, Start. Prints each
 * template the host shows and writes the map surface at the preview and in guidance, one above
 * the other, to target/nav-auto-run.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavAutoRun {
    private val app = RuntimeEnvironment.getApplication()
    private val host = CarHost(app)

    @Test
    fun run() {
        Stubs.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.connect(Robolectric.setupService(NavCarAppService::class.java).onCreateSession())
        show("connected")
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.95; longitude = 77.585 })
        show("a GPS fix")
        host.tap((host.shown() as NavigationTemplate).actionStrip!!.actions[0].onClickDelegate)
        host.submit("Cubbon Park")
        waitFor { (host.shown() as SearchTemplate).itemList!!.items.isNotEmpty() }
        show("Search, \"Cubbon Park\"")
        host.tap(((host.shown() as SearchTemplate).itemList!!.items[0] as Row).onClickDelegate)
        waitFor { (host.shown() as RoutePreviewNavigationTemplate).navigateAction != null }
        show("the first place")
        val preview = mapOnceTiled()
        host.tap((host.shown() as RoutePreviewNavigationTemplate).navigateAction!!.onClickDelegate)
        show("Start")
        val guidance = mapOnceTiled()

        val png = Bitmap.createBitmap(preview.width, 2 * preview.height, Bitmap.Config.ARGB_8888)
        Canvas(png).apply { drawBitmap(preview, 0f, 0f, null); drawBitmap(guidance, 0f, preview.height.toFloat(), null) }
        val file = File("target/nav-auto-run.png")
        file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("NavAutoRun: the map surface (${preview.width}x${preview.height}) at the preview and in guidance -> ${file.absolutePath}")
    }

    /** The surface once its tiles have arrived: no background grey left on a 50-pixel grid. */
    private fun mapOnceTiled(): Bitmap {
        val map = host.map
        waitFor { (0 until map.width step 50).all { x -> (0 until map.height step 50).all { y -> map.getPixel(x, y) != 0xFFEEEEEE.toInt() } } }
        return map.copy(Bitmap.Config.ARGB_8888, false)
    }

    private fun show(after: String) = println("-- after $after, the host shows:\n${describe(host.shown())}")

    private fun describe(t: Template): String = when (t) {
        is NavigationTemplate -> "NavigationTemplate" + actions("actions", t.actionStrip) + actions("map actions", t.mapActionStrip) +
            when (val info = t.navigationInfo) {
                is MessageInfo -> "\n  message: ${info.title}" + (info.text?.let { " / $it" } ?: "")
                is RoutingInfo -> "\n  step: ${info.currentStep?.cue} in ${text(info.currentDistance)}"
                else -> ""
            } + (t.destinationTravelEstimate?.let { "\n  to go: ${text(it.remainingDistance)}, ${it.remainingTimeSeconds} s" } ?: "")
        is SearchTemplate -> "SearchTemplate (hint ${t.searchHint}, text \"${t.initialSearchText}\")" + rows(t.itemList)
        is RoutePreviewNavigationTemplate -> "RoutePreviewNavigationTemplate: ${t.title}" + rows(t.itemList) +
            "\n  navigate: ${t.navigateAction?.title}"
        is MessageTemplate -> "MessageTemplate: ${t.title}: ${t.message}"
        else -> t.toString()
    }

    private fun actions(label: String, strip: ActionStrip?) = strip?.actions?.joinToString(", ", "\n  $label: ") { a ->
        a.title?.toString() ?: a.icon?.icon?.resId?.let(app.resources::getResourceEntryName) ?: Action.typeToString(a.type)
    }.orEmpty()

    private fun rows(list: ItemList?) = list?.items?.joinToString("") { r -> (r as Row).let { "\n  row: ${it.title}" + it.texts.joinToString("") { x: CarText -> " / $x" } } }
        .orEmpty() + (list?.noItemsMessage?.takeIf { list.items.isEmpty() }?.let { "\n  (empty: $it)" } ?: "")

    private fun text(d: Distance?) = d?.let { "%.1f %s".format(it.displayDistance, if (it.displayUnit == Distance.UNIT_METERS) "m" else "km") }
}
