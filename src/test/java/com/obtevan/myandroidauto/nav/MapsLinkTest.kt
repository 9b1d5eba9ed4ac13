/*
 * Checks MapsLink in three steps. find pulls a link out of free text. parse turns each map link
 * form into a Target of name, location and query. resolve, through Stubs, expands short links over
 * the network. A Target carries a query only when no point is known.
 */
package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.nav.MapsLink.Target
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Stubs

class MapsLinkTest {
    private val park = LatLng(12.9763, 77.5929)

    @Test
    fun eachLinkFormParses() {
        // Surrounding brackets and the trailing full stop are not part of the link.
        assertEquals("https://maps.app.goo.gl/XhgvG5", MapsLink.find("Meet here (https://maps.app.goo.gl/XhgvG5)."))
        assertEquals("geo:0,0?q=Cubbon+Park", MapsLink.find("see geo:0,0?q=Cubbon+Park"))
        val g = "https://www.google.com/maps"
        // A geo point of 0,0 means no location, so the q text becomes a query.
        mapOf(
            "geo:12.9763,77.5929?q=Cubbon+Park" to Target("Cubbon Park", park, null),
            "geo:0,0?q=Cubbon+Park" to Target(null, null, "Cubbon Park"),
            "$g/place/Cubbon+Park/@12.97,77.59,15z/data=!4m6!3m5!1s0x0:0x0!8m2!3d12.9763!4d77.5929" to Target("Cubbon Park", park, null),
            "$g/place/Cubbon+Park/@12.97,77.59,15z" to Target("Cubbon Park", LatLng(12.97, 77.59), null),
            "$g/search/Cubbon+Park" to Target(null, null, "Cubbon Park"),
            "$g/search/12.9763,+77.5929" to Target(null, park, null),
            "$g/search/?api=1&query=Cubbon%20Park" to Target(null, null, "Cubbon Park"),
            "https://maps.google.com/maps?q=12.9763,77.5929" to Target(null, park, null),
            "$g/dir/Home/Cubbon+Park/@12.96,77.58,13z/data=!4m14!4m13!1m5!1m1!1s0x1:0x1!2m2!1d77.585!2d12.95" +
                "!1m5!1m1!1s0x2:0x2!2m2!1d77.5929!2d12.9763" to Target("Cubbon Park", park, null),
            "$g/dir/12.95,77.585/12.9763,77.5929" to Target(null, park, null),
        ).forEach { (link, target) -> assertEquals(link, target, MapsLink.parse(link)) }

        // Degrees, minutes and seconds in a place name are converted. For example, 22, 54 and 30
        // south gives −(22 + 54/60 + 30/3600) = −22.908333, which wins over the @ centre.
        val rio = MapsLink.parse("$g/place/22%C2%B054'30.0%22S+43%C2%B011'47.0%22W/@-22.9,-43.19,17z")!!.location!!
        assertEquals(-22.908333, rio.lat, 1e-6)
        assertEquals(-43.196389, rio.lon, 1e-6)
    }

    @Test
    fun resolveExpandsShortLinksAndRecoversShortPlusCodes() {
        Stubs.start()
        // Short link -> consent gate -> a place named only; its page embeds the pin.
        assertEquals(Target("Lalbagh Botanical Garden", LatLng(12.9507, 77.5848), null),
            MapsLink.resolve("https://goo.gl/maps/Lalbagh"))
        // The short plus code is turned into a full point using near, to within 1e-4 degrees of
        // the park.
        val code = MapsLink.resolve("https://maps.app.goo.gl/XhgvG5", near = LatLng(12.97, 77.59))!!
        assertEquals("XHGV+G5", code.name)
        assertEquals(park.lat, code.location!!.lat, 1e-4)
        assertEquals(park.lon, code.location!!.lon, 1e-4)
    }
}
