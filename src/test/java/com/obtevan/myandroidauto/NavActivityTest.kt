/*
 * Robolectric tests of NavActivity against the navigation engine of a running CarLinkService
 * session. open() starts the stubs and the service, gives the engine a location fix, and only then
 * builds the activity with the caller's extras, so each test calls it once before it touches nav.
 * The tests cover a trip passed in through extras, choosing an alternative route, starting and
 * stopping guidance, and the different ways the query screen lists places.
 */
package com.obtevan.myandroidauto

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.nav.NavEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class NavActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by open(); down() destroys the service only if a test opened one.
     */
    private var service: ServiceController<CarLinkService>? = null
    private lateinit var nav: NavEngine

    @After
    fun down() { service?.destroy() }

    /** The screen on a running link whose engine has a fix near Lalbagh. */
    private fun open(extras: Intent = Intent()): NavActivity {
        Stubs.start()
        service = Robolectric.buildService(CarLinkService::class.java).create()
        nav = CarLinkService.session!!.nav
        later(6)
        // The fix is injected before the activity is built, so the screen starts with a known
        // position.
        nav.injectLocation(12.95, 77.585, 0f, null)
        // The caller's intent is reused and aimed at NavActivity, so its extras arrive as the
        // launch intent.
        return Robolectric.buildActivity(NavActivity::class.java, extras.setClass(app, NavActivity::class.java)).setup().get()
    }

    private fun NavActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun previewsTheTripsEndStartsAndStops() {
        // The name, lat and lon extras make the screen preview a trip; the route arrives
        // asynchronously, hence the wait.
        val a = open(Intent().putExtra("name", "Cubbon Park").putExtra("lat", 12.9763).putExtra("lon", 77.5929))
        waitFor { nav.route != null }
        assertEquals("Cubbon Park", nav.destination!!.name)
        assertTrue(a.findViewById<TextView>(R.id.status).text.startsWith("Cubbon Park: "))
        // A route choice before guidance switches the route.
        a.findViewById<RadioGroup>(R.id.routeChoices).getChildAt(1).performClick()
        // assertSame shows that the second radio button selects the very object held at index 1 of
        // the alternatives.
        assertSame(nav.getAlternatives()[1], nav.route)
        // The same primary button starts guidance, which hides the route choices, and then stops
        // it, which also clears the destination.
        a.click(R.id.primary)
        assertTrue(nav.navigating)
        assertEquals(View.GONE, a.findViewById<View>(R.id.routeChoiceRow).visibility)
        a.click(R.id.primary)
        assertFalse(nav.navigating)
        assertNull(nav.destination)
    }

    @Test
    fun queriesAreasAddressesLinksAndNearbyKindsListPlaces() {
        val a = open()
        val results = a.findViewById<ListView>(R.id.results)
        // Runs the action, waits for at least one result, and returns the first row, which begins
        // with the place's name.
        fun listed(act: () -> Unit): String {
            act()
            waitFor { results.adapter.count > 0 }
            return results.adapter.getItem(0) as String
        }
        // The default empty area searches around the current fix; a named area moves the search to
        // that town.
        fun search(q: String, area: String = "") = listed {
            a.findViewById<EditText>(R.id.query).setText(q)
            a.findViewById<EditText>(R.id.area).setText(area)
            a.click(R.id.go)
        }
        assertTrue(search("park").startsWith("Lalbagh Botanical Garden"))
        assertTrue(search("cafe", "Mysuru").startsWith("Mysuru Cafe"))
        // A full address with a flat number gives a row named by street and house number.
        assertTrue(search("Flat 3, 7 Church Street, Bengaluru").startsWith("Church Street 7"))
        // A link that names a place the maps page does not know searches for it.
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("", "https://www.google.com/maps/search/petrol"))
        assertTrue(listed { a.click(R.id.paste) }.startsWith("Indian Oil Petrol Bunk"))
        // The first child of the nearby row is the Fuel button.
        val fuel = a.findViewById<LinearLayout>(R.id.nearbyRow).getChildAt(0)
        assertEquals("Fuel", (fuel as TextView).text)
        assertTrue(listed { fuel.performClick() }.startsWith("Indian Oil Petrol Bunk"))

        // Tapping the first result makes it the destination and computes a route to it.
        results.performItemClick(null, 0, 0)
        waitFor { nav.route != null }
        assertEquals("Indian Oil Petrol Bunk", nav.destination!!.name)
    }
}
