/*
 * Runs a NavEngine through preview, guidance, rerouting and stop on Robolectric, with Stubs.start
 * called first. A preview without a fix fails with the no-location text. After an injected fix,
 * the preview yields two alternatives. Once startNavigation has run, a selectRoute call leaves the
 * route as it was. Repeated fixes far off the route start a reroute whose new route begins at that
 * fix. rerouteNow then reports the route unchanged, and stopNavigation clears the route, step and
 * destination. The main looper is moved on by hand so that the engine's timed pauses pass.
 */
package com.obtevan.myandroidauto.nav

import android.os.Looper
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Stubs
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavEngineTest {
    @Test
    fun previewGuideRerouteAndStop() {
        Stubs.start()
        val app = RuntimeEnvironment.getApplication()
        val nav = NavEngine(app)
        val park = Place("Cubbon Park", "", LatLng(12.9763, 77.5929))
        var error: String? = null
        // No fix has been given yet, so the callback gets the error text and no route.
        nav.previewRoute(park) { _, e -> error = e }
        assertEquals(app.getString(R.string.no_location_for_route), error)

        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofSeconds(6))   // a phone's clock is long past boot: injected fixes count
        nav.injectLocation(12.95, 77.585, 0f, null)
        var route: Route? = null
        nav.previewRoute(park) { r, _ -> route = r }
        // The route arrives asynchronously, so the test polls until the callback has stored it.
        waitFor { route != null }
        assertEquals(2, nav.getAlternatives().size)
        nav.selectRoute(1)
        assertSame(nav.getAlternatives()[1], nav.route)
        nav.selectRoute(0)
        nav.startNavigation()
        assertEquals("turn" to "right", nav.nextStep!!.type to nav.nextStep!!.modifier)
        nav.selectRoute(1)
        assertSame(route, nav.route)

        main.idleFor(Duration.ofSeconds(10))   // past the reroute pause
        nav.injectLocation(12.96, 77.582, 30f, null)                         // 325 m west of the route
        nav.injectLocation(12.96, 77.582, 30f, null)
        // Two off-route fixes do not yet start a reroute; the third one does.
        assertFalse(nav.rerouting)
        nav.injectLocation(12.96, 77.582, 30f, null)
        assertTrue(nav.rerouting)
        waitFor { !nav.rerouting }
        assertEquals(NavEngine.REROUTE_NEW, nav.rerouteResult)
        assertEquals(12.96, nav.route!!.points.first().lat, 1e-6)
        nav.rerouteNow()
        waitFor { !nav.rerouting }
        // The second reroute, from the same place, gives REROUTE_SAME, and rerouteSeq has counted
        // both reroutes.
        assertEquals(NavEngine.REROUTE_SAME to 2, nav.rerouteResult to nav.rerouteSeq)

        nav.stopNavigation()
        assertFalse(nav.navigating)
        // The elvis chain is null only when the route, the next step and the destination are all
        // null.
        assertNull(nav.route ?: nav.nextStep ?: nav.destination)
    }
}
