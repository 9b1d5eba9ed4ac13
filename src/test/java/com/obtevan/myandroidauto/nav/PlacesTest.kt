/*
 * Checks plus codes and place search. A full code decodes to a point, and a short code is rebuilt
 * from a nearby reference. A code is found in free text together with the locality written after
 * it. Photon GeoJSON features become Place values, and features without a position or a usable
 * name are dropped. Search results are ordered by nearness to the given point, with Nominatim used
 * only when Photon answers with an error status.
 */
package com.obtevan.myandroidauto.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlacesTest {
    @Test
    fun plusCodesDecodeRecoverAndSplitTheLocality() {
        val full = PlusCode.decode("8FVC9G8F+6W")
        assertEquals(47.3655625, full.lat, 1e-9)
        assertEquals(8.5248125, full.lon, 1e-9)
        assertEquals(full, PlusCode.recover("9G8F+6W", LatLng(47.4, 8.6)))
        assertEquals(full, PlusCode.recover("8F+6W", LatLng(47.37, 8.53)))           // six characters borrowed
        // Nearer the reference is the cell one degree north.
        assertEquals(48.3655625, PlusCode.recover("9g8f+6w", LatLng(47.95, 8.6)).lat, 1e-9)
        assertEquals("9G8F+6W" to "Zurich", PlusCode.find("meet at 9g8f+6w, Zurich"))
        // G8F+6W is not matched, so find gives null rather than a partial code.
        assertNull(PlusCode.find("G8F+6W Zurich"))
    }

    @Test
    fun photonFeaturesBecomePlaces() {
        val body = """{"features":[
          {"geometry":{"coordinates":[13.4,52.5]},"properties":{"name":"Museum","street":"Main St","city":"Berlin","country":"Germany"}},
          {"geometry":{"coordinates":[13.5,52.6]},"properties":{"street":"Side St","housenumber":"7","city":"Berlin"}},
          {"properties":{"name":"Nowhere"}},
          {"geometry":{"coordinates":[1,2]},"properties":{"city":"Unnamed"}}]}"""
        // Coordinates come as [lon, lat] and are swapped into LatLng. The third feature has no
        // geometry and the fourth has neither a name nor a street, so both are dropped. The
        // nameless second feature is named from its street and house number, and each address
        // joins whichever of street, city and country are present.
        assertEquals(listOf(
            Place("Museum", "Main St, Berlin, Germany", LatLng(52.5, 13.4)),
            Place("Side St 7", "Side St, Berlin", LatLng(52.6, 13.5))), Places.parse(body))
    }
}

class PlacesSearchTest {
    @Test
    fun searchIsBiasedNearAndFallsBackToNominatimOnlyWhenPhotonIsDown() {
        stubs.Stubs.start()
        val lalbagh = LatLng(12.95, 77.585)
        // From Lalbagh the results run nearest first; from a point further north, Cubbon Park
        // leads.
        assertEquals(listOf("Lalbagh Botanical Garden", "Market Parking", "Cubbon Park"), Places.search("park", lalbagh).map { it.name })
        assertEquals("Cubbon Park", Places.search("park", LatLng(12.98, 77.59)).first().name)
        try {
            stubs.GeocoderStub.photonOutage = 503
            val fallback = Places.search("botanical", lalbagh).single()
            assertEquals("Lalbagh Botanical Garden", fallback.name)
            assertEquals("Lalbagh Road, Mavalli, Bengaluru, Karnataka, India", fallback.address)
            stubs.GeocoderStub.photonOutage = 200
            // A 200 answer that fails to parse throws JSONException instead of falling back to
            // Nominatim. The finally then resets photonOutage to null so that other tests are
            // unaffected.
            org.junit.Assert.assertThrows(org.json.JSONException::class.java) { Places.search("park", lalbagh) }
        } finally { stubs.GeocoderStub.photonOutage = null }
    }
}
