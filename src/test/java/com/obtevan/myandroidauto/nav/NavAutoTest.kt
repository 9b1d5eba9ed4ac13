/*
 * Drives NavCarAppService's session through CarHost. It connects with location permission and a
 * simulated GPS fix, searches from the map, previews and starts guidance, and stops from both the
 * action and the host. It also works the zoom, scroll and recenter controls. connect, search and
 * guide each build on the one before, and map and message read the current NavigationTemplate.
 */
package com.obtevan.myandroidauto.nav

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.CarHost
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavAutoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = CarHost(app)
    private val here = LatLng(12.95, 77.585)

    /** NavCarAppService's session on the car, the phone's GPS at [here]. */
    private fun connect() {
        Stubs.start()
        // The permission is granted before the session starts so it can listen for location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.connect(Robolectric.setupService(NavCarAppService::class.java).onCreateSession())
        // Before any fix the map shows the waiting message; the simulated fix then moves it on.
        assertEquals(app.getString(R.string.waiting_for_gps), message())
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = here.lat; longitude = here.lon })
    }

    private fun map() = host.shown() as NavigationTemplate
    private fun message() = (map().navigationInfo as MessageInfo).title.toString()

    /** Search from the map; the list once the places are in. */
    private fun search(query: String): SearchTemplate {
        // The first action on the map's strip opens search.
        host.tap(map().actionStrip!!.actions[0].onClickDelegate)
        host.submit(query)
        // The wait ends when results arrive or the no-places message replaces "searching".
        waitFor { (host.shown() as SearchTemplate).itemList!!.noItemsMessage.toString() != app.getString(R.string.searching) }
        return host.shown() as SearchTemplate
    }

    /** The first place found for [query], previewed and started. */
    private fun guide(query: String): RoutePreviewNavigationTemplate {
        host.tap(search(query).itemList!!.items[0].let { it as Row }.onClickDelegate)
        // The navigate action appears only once the route to the chosen place is ready.
        waitFor { (host.shown() as RoutePreviewNavigationTemplate).navigateAction != null }
        // The preview is returned as it was shown, after navigate has been tapped.
        return (host.shown() as RoutePreviewNavigationTemplate).also { host.tap(it.navigateAction!!.onClickDelegate) }
    }

    @Test
    fun searchPreviewGuideAndStop() {
        connect()
        assertEquals(app.getString(R.string.where_to), message())
        val preview = guide("Cubbon Park")
        assertEquals("Cubbon Park", preview.title.toString())
        // Distance and time are joined with a middle dot.
        assertEquals("3.8 km · 5 min", (preview.itemList!!.items[0] as Row).title.toString())

        assertTrue(host.screens.top is MapScreen)
        val guiding = map()
        assertEquals("Turn right onto Second Road", (guiding.navigationInfo as RoutingInfo).currentStep!!.cue.toString())
        assertEquals(272L, guiding.destinationTravelEstimate!!.remainingTimeSeconds)
        // Starting guidance reports navigation started to the host exactly once.
        assertEquals(1, host.navigation.navigationStartedCount)

        val stop = guiding.actionStrip!!.actions[0]
        assertEquals(app.getString(R.string.stop), stop.title.toString())
        host.tap(stop.onClickDelegate)
        assertEquals(app.getString(R.string.where_to), message())
        assertEquals(1, host.navigation.navigationEndedCount)
    }

    @Test
    fun noPlacesHostStopAndTheMapControls() {
        connect()
        assertEquals(app.getString(R.string.no_places), search("Atlantis").itemList!!.noItemsMessage.toString())
        host.screens.pop()

        guide("Cubbon Park")
        // A stop coming from the host returns to the map's idle message and ends navigation once,
        // with no second start.
        host.navigation.navigationManagerCallback!!.onStopNavigation()
        assertEquals(app.getString(R.string.where_to), message())
        assertEquals(1 to 1, host.navigation.navigationStartedCount to host.navigation.navigationEndedCount)

        // The renderer is a private field of MapScreen, read here to check zoom and centre.
        val renderer = MapScreen::class.java.getDeclaredField("map").apply { isAccessible = true }.get(host.screens.top) as MapRenderer
        // The first map action is skipped; the next three are zoom in, zoom out and recenter.
        val (zoomIn, zoomOut, recenter) = map().mapActionStrip!!.actions.drop(1).map { it.onClickDelegate }
        val zoom = renderer.zoom
        host.tap(zoomIn)
        assertEquals(zoom + 1, renderer.zoom)
        host.tap(zoomOut)
        host.tap(zoomOut)
        assertEquals(zoom - 1, renderer.zoom)
        host.surface.onScroll(200f, 0f)
        // Scrolling 200 px rightwards moves the centre east.
        assertTrue(renderer.center.lon > here.lon)
        host.tap(recenter)
        // Recenter returns to the GPS fix at zoom 15.
        assertEquals(here to 15, renderer.center to renderer.zoom)
    }
}
