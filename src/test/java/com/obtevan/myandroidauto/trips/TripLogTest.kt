/*
 * Exercises TripLog and the recorders that feed it. Fixes marked as driving build one trip, which
 * closes when driving stops and is named in the background. DriveRecorder starts and stops by
 * manual toggle or by an activity-transition intent passed to DriveReceiver. A CarSession's fixes
 * become a trip saved only at goodbye, carrying the navigated destination. The log combines,
 * deletes and totals trips, exports and imports CSV, and merges with a trips.json file in Dropbox.
 * Every test first runs Stubs.start.
 */
package com.obtevan.myandroidauto.trips

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.obtevan.myandroidauto.carlink.CarSession
import com.obtevan.myandroidauto.later
import com.obtevan.myandroidauto.music.Dropbox
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.offMain
import com.obtevan.myandroidauto.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DropboxStub
import stubs.Stubs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TripLogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val log = TripLog(app)
    private val petrolBunk = LatLng(12.9752, 77.6063)
    private val cubbonPark = LatLng(12.9763, 77.5929)

    @Before
    fun up() = Stubs.start()

    /**
     * Builds a two-point trip timed in whole minutes from zero, with each id on its own longitude.
     * Its times are offsets in ms from the start, so trip(2, 30, 20, 12.0) runs from 1_800_000 to
     * 3_000_000 with times 0 and 1_200_000.
     */
    private fun trip(id: Long, startMin: Int, minutes: Int, km: Double, source: String = "car", tag: String = "") =
        Trip(id, startMin * 60_000L, (startMin + minutes) * 60_000L,
            mutableListOf(LatLng(12.0, 77.0 + id * 0.01), LatLng(12.01, 77.0 + id * 0.01)), mutableListOf(0, minutes * 60_000),
            distanceM = km * 1000, source = source, tag = tag)

    @Test
    fun recordingMakesOneNamedTrip() {
        // A fix while not driving starts no trip.
        log.onLocation(petrolBunk, false, null)
        assertNull(log.currentTrip())
        // Five fixes step from the petrol bunk to Cubbon Park in quarters, i = 0..4, and the last
        // one is Cubbon Park itself.
        for (i in 0..4) {
            log.onLocation(LatLng(petrolBunk.lat + (cubbonPark.lat - petrolBunk.lat) * i / 4,
                petrolBunk.lon + (cubbonPark.lon - petrolBunk.lon) * i / 4), true, null)
            // The pause keeps each point's time above the one before. It also leaves four gaps of
            // 20 ms, so the duration is at least 0.08 s.
            Thread.sleep(20)
        }
        log.onLocation(cubbonPark, true, null)   // the same place again adds no point
        assertEquals(5, log.currentTrip()!!.points.size)
        // A fix with driving false ends the trip and saves it.
        log.onLocation(cubbonPark, false, null)

        val t = log.all().single()
        assertNull(log.currentTrip())
        assertEquals(listOf(petrolBunk.lon, cubbonPark.lon), listOf(t.points.first().lon, t.points.last().lon))
        assertTrue(t.hasTimes && t.times.zipWithNext().all { (a, b) -> a < b })
        // The straight line of fixes measures about 1459 m, within 15 m.
        assertEquals(1459.0, t.distanceM, 15.0)
        assertTrue(t.durationS >= 0.08 && t.source == "car")
        // The start and end names arrive later from a lookup, so the test polls for both.
        waitFor { log.get(t.id)!!.let { it.startName.isNotEmpty() && it.endName.isNotEmpty() } }
        assertEquals("MG Road, Shanthala Nagar, Bengaluru", log.get(t.id)!!.startName)
        assertEquals("Kasturba Road, Sampangi Rama Nagar, Bengaluru", log.get(t.id)!!.endName)
        // A name found late goes onto the trip as saved since, which has gone on for a minute more.
        val stale = log.get(t.id)!!
        log.update(log.get(t.id)!!.apply { endAt += 60_000 })
        offMain { TripLogNameLater(cubbonPark, log, false, stale)() }
        assertEquals(stale.endAt + 60_000, log.get(t.id)!!.endAt)
    }

    @Test
    fun recorderRecordsWhileOnAndTheDriveSignalStartsAndStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // toggleManual only asks for the service to start, so the test builds DriveRecorder itself
        // from the started intent.
        DriveRecorder.toggleManual(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(DriveRecorder::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DriveRecorder::class.java, started).create()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // Two GPS fixes, each followed by a one-second idle of the main looper so that the service
        // can handle it.
        for (p in listOf(petrolBunk, cubbonPark)) gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.lat; longitude = p.lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }).also { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) }
        DriveRecorder.toggleManual(app)
        assertEquals(DriveRecorder::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(DriveRecorder.manual)
        // A manual recording is saved with source manual, and both fixes become its points.
        assertEquals("manual" to 2, log.all().single().let { it.source to it.points.size })

        // Builds an intent holding an ActivityTransitionResult with one IN_VEHICLE event of the
        // given transition type, and passes it straight to DriveReceiver.
        fun signal(type: Int) = DriveReceiver().onReceive(app, Intent().also {
            SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(ActivityTransitionEvent(
                DetectedActivity.IN_VEHICLE, type, SystemClock.elapsedRealtimeNanos()))), it,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        })
        // Entering a vehicle starts DriveRecorder, and exiting stops it.
        signal(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        assertEquals(DriveRecorder::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        signal(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        assertEquals(DriveRecorder::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aDriveFromTheCarsFixesIsSavedAtGoodbyeWithTheDestinationNavigatedTo() {
        later(60)
        val s = CarSession(app)
        s.admit("car-a")
        // A fix reaches the car's trip only through report's carFix JSON, with lat and lon keys.
        fun fix(p: LatLng) { s.touch(); s.report(0, true, false, carFix = JSONObject().put("lat", p.lat).put("lon", p.lon)); later(1) }
        fix(petrolBunk)                                          // the trip starts with no destination
        // preview runs off the main thread and answers with JSON whose ok is true when a route was
        // found.
        assertTrue(offMain { s.preview("Cubbon Park", cubbonPark.lat, cubbonPark.lon) }.getBoolean("ok"))
        s.startNavigation()
        fix(cubbonPark)
        s.stopNavigation()                                       // still recording: the car is there
        assertTrue(log.all().isEmpty())
        // Goodbye saves the trip, with the previewed name as its destination and both fixes as
        // points.
        s.carSaidGoodbye()
        assertEquals(listOf("car", "Cubbon Park", 2), log.all().single().let { listOf(it.source, it.destination, it.points.size) })
        assertNull(s.trips.currentTrip())
    }

    @Test
    fun combineDeleteTotalsAndCsv() {
        // The trips run over minutes 0–10, 30–50, 120–125 and 200–205.
        log.save(listOf(trip(1, 0, 10, 5.0), trip(2, 30, 20, 12.0, tag = "work"), trip(3, 120, 5, 2.0), trip(4, 200, 5, 1.0)))
        // A single trip cannot be combined, so combine gives null.
        assertNull(log.combine(listOf(3L)))
        // The order of ids does not matter: the joined trip starts at trip 1's minute 0 and ends
        // at trip 2's minute 50.
        val joined = log.combine(listOf(2L, 1L))!!
        assertEquals(listOf(0L, 50 * 60_000L), listOf(joined.startAt, joined.endAt))
        // parts holds the point index where the second trip begins; trip 1 has two points, so the
        // value is 2.
        assertEquals(listOf(2), joined.parts)
        // Times become offsets from the joined start. Trip 2's 0 and 1_200_000 shift by its
        // 30-minute start to 1_800_000 and 3_000_000.
        assertEquals(listOf(0, 600_000, 1_800_000, 3_000_000), joined.times)
        // The distances add, 5 + 12 km, and the only tag present, work, is kept.
        assertEquals(17_000.0 to "work", joined.distanceM to joined.tag)
        // all lists trips latest start first, so the joined trip, starting at minute 0, comes
        // last.
        assertEquals(listOf(4L, 3L, joined.id), log.all().map { it.id })

        // The unknown id 99 is ignored.
        log.delete(listOf(4L, 99L))
        assertEquals(listOf(3L, joined.id), log.all().map { it.id })
        // totals counts only trips starting from the given time on. At minute 100 that is trip 3
        // alone: one trip, 2000 m and 300 s.
        log.totals(100 * 60_000L).let { assertEquals(Triple(1, 2000.0, 300.0), Triple(it.trips, it.distanceM, it.durationS)) }

        val csv = log.csv(log.all())
        log.clear()
        log.save(listOf(trip(3, 120, 5, 2.0)))
        val bad = "\n1,2,3\nnot,a,trip,at,all,,,,,,,,\n"
        // Trip 3 is already saved and the appended lines are not trips, so only the combined trip
        // is added, giving a first count of 1.
        assertEquals(1 to 3, log.importCsv(csv + bad))
        val back = log.all().last()
        assertEquals(listOf(joined.startAt, joined.endAt), listOf(back.startAt, back.endAt))
        // The CSV round trip keeps the points, the part breaks, the times and the distance
        // unchanged.
        assertEquals(joined.points to joined.parts, back.points to back.parts)
        assertEquals(joined.times to joined.distanceM, back.times to back.distanceM)
    }

    @Test
    fun syncMergesWithTheDropboxFile() {
        log.save(listOf(trip(1, 0, 10, 5.0), trip(2, 30, 20, 12.0)))
        log.sync()                                                     // signed out: nothing
        assertEquals(2, log.all().size)

        DropboxStub.root.deleteRecursively()
        DropboxStub.root.mkdirs()
        val dropbox = Dropbox(app)
        // Sign-in is completed by opening the sign-in URL without following redirects and taking
        // the code from the Location header.
        val back = (URL(dropbox.signInUrl()).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
            .getHeaderField("Location")
        dropbox.finishSignIn(back.substringAfter("code="))
        // The remote file holds trips 5, 6 and 2, and its removed map names trip 1.
        File(DropboxStub.root, "trips.json").writeText(JSONObject()
            .put("trips", JSONArray(listOf(trip(5, 100, 10, 3.0, "unit"), trip(6, 35, 5, 1.0, "unit"), trip(2, 30, 20, 12.0)).map { it.toJson() }))
            .put("removed", JSONObject().put("1", 1)).toString())
        // Deleting trip 5 here must reach Dropbox at the next sync.
        log.delete(5L)
        log.sync()

        assertEquals(listOf(2L), log.all().map { it.id })   // 1 removed there, 5 here, 6 overlaps 2
        val written = JSONObject(File(DropboxStub.root, "trips.json").readText())
        assertEquals(listOf(2L), written.getJSONArray("trips").let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("id") } })
        // The written file's removed map now also names trip 5.
        assertTrue(written.getJSONObject("removed").has("5"))

        // This trip's id equals its start time, 7_200_000 ms.
        val csv = log.csv(listOf(Trip(7_200_000, 7_200_000, 7_500_000, mutableListOf(petrolBunk, cubbonPark))))
        log.importCsv(csv)
        log.delete(7_200_000)
        log.sync()                                              // its removal reaches Dropbox
        // Once its removal has synced, importing the same CSV adds the trip again, with 1 added.
        assertEquals(1 to 0, log.importCsv(csv))
        log.sync()                                              // re-imported after its delete: kept
        // The re-imported trip survives sync although Dropbox lists it as removed, and it leads
        // the list as the later start.
        assertEquals(listOf(7_200_000L, 2L), log.all().map { it.id })
    }
}
