/*
 * Robolectric tests of CarLinkService from the car's side: plain HTTP requests to LOCAL_BASE are
 * answered by the session the service creates. car() returns a body, or the message of an HTTP
 * error status, while fetch() turns redirects off so that 307 statuses and their Location headers
 * can be checked. The tests cover the hello, browse, play, state, report, next and goodbye calls,
 * PINs and holding one car, radio and Dropbox redirects, handing playback from the phone to the
 * car, the OBD link, the boot receiver, and quitting. up() adds the songs first, and start()
 * creates the service only when a test needs it.
 */
package com.obtevan.myandroidauto.carlink

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.obtevan.myandroidauto.AppQuit
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.LOCAL_BASE
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.addSongs
import com.obtevan.myandroidauto.later
import com.obtevan.myandroidauto.music.Dropbox
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.offMain
import com.obtevan.myandroidauto.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ServiceController
import stubs.DropboxStub
import stubs.Elm327Stub
import stubs.RadioFeedStub
import stubs.Stubs
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CarLinkServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ids: List<Long>
    /**
     * Refers to the last service start() created; down() destroys it if there is one.
     */
    private var service: ServiceController<CarLinkService>? = null

    @Before
    fun up() {
        Stubs.start()
        later(60)
        ids = addSongs()
    }

    @After
    fun down() { service?.destroy() }

    private fun start(): CarSession {
        service = Robolectric.buildService(CarLinkService::class.java).create()
        return CarLinkService.session!!
    }

    /** What the car gets for [path]: the body, or the message of a refusal (an HTTP error status). */
    private fun car(path: String): String = offMain {
        // Only IOExceptions whose message starts with "HTTP " come back as text, so a test can
        // read the refusal; any other I/O failure still throws.
        try { Http.get(LOCAL_BASE + path) } catch (e: IOException) { e.message!!.takeIf { it.startsWith("HTTP ") } ?: throw e }
    }

    /**
     * The body is read only on 200, because HttpURLConnection throws from getInputStream on error
     * statuses such as 404.
     */
    private fun fetch(path: String) = offMain {
        (URL(LOCAL_BASE + path).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
            .let { Triple(it.responseCode, it.getHeaderField("Location"), if (it.responseCode == 200) it.inputStream.readBytes() else null) }
    }

    @Test
    fun theCarDrivesTheSessionOverHttp() {
        val s = start()
        // Each test says hello as car-a before it sends other car calls.
        assertTrue(JSONObject(car("/api/hello?car=car-a")).getBoolean("ok"))
        val songs = JSONObject(car("/api/browse?id=songs")).getJSONArray("items")
        assertEquals("Alpha", songs.getJSONObject(0).getString("title"))
        // Item ids contain '|', such as "songs|<id>", so they are URL-encoded.
        car("/api/play?id=" + Uri.encode(songs.getJSONObject(0).getString("id")))
        val music = JSONObject(car("/api/state")).getJSONObject("music")
        val item = music.getJSONObject("item")
        // The stream path uses the media id of the first song added, and fetching it returns the
        // exact bytes of Alpha.wav.
        assertEquals("Alpha" to "/song/${ids[0]}", item.getString("title") to item.getString("stream"))
        assertArrayEquals(File(app.filesDir, "Alpha.wav").readBytes(), fetch(item.getString("stream")).third)
        assertEquals(listOf("/art/1", "/art/1"), listOf(songs.getJSONObject(0).getString("art"), item.getString("art")))
        assertArrayEquals(File(app.filesDir, "cover.png").readBytes(), fetch("/art/1").third)
        assertEquals(404, fetch("/art/2").first)

        // The report carries the epoch read from the state, so the session accepts it.
        car("/api/report?positionMs=1500&playing=true&epoch=${music.getInt("epoch")}")
        assertEquals(1500, s.musicJson().getLong("positionMs"))
        car("/api/next")
        assertEquals("Bravo", s.musicJson().getJSONObject("item").getString("title"))
        // goodbye disconnects the car, stops playback and sets askMoveToPhone.
        car("/api/goodbye")
        assertFalse(s.isCarConnected() || s.isPlaying())
        assertTrue(s.askMoveToPhone)
    }

    @Test
    fun wrongPinsAndHeldCarsAreRefused() {
        val s = start()
        // With a PIN set, a wrong PIN is refused, and because no car was admitted, /api/state is
        // refused too with 403 and the same message.
        s.pin = "1234"
        assertTrue(car("/api/hello?car=car-a&pin=0000").contains(app.getString(R.string.wrong_pin)))
        assertTrue(car("/api/state").let { it.startsWith("HTTP 403") && it.contains(app.getString(R.string.wrong_pin)) })
        assertFalse(s.isCarConnected())
        assertTrue(JSONObject(car("/api/hello?car=car-a&pin=1234")).getBoolean("ok"))
        // While car-a is held, car-b is refused with a message naming car-a; once acceptingCars is
        // off, even car-a is refused.
        assertTrue(car("/api/hello?car=car-b&pin=1234").contains(app.getString(R.string.other_car_connected, "car-a")))
        s.acceptingCars = false
        assertTrue(car("/api/hello?car=car-a&pin=1234").contains(app.getString(R.string.cars_blocked)))
    }

    @Test
    fun radioAndDropboxStreams() {
        val s = start()
        // With the feed on air for 3 s, track t1 is current: its stream redirects with 307 to the
        // feed's file, and t2 gets 404.
        RadioFeedStub.onAirSince = System.currentTimeMillis() - 3_000
        car("/api/hello?car=car-a")
        car("/api/play?id=" + Uri.encode(CarSession.RADIO_ID))
        assertEquals(307 to "https://radio-feed.example/my-radio/files/t1.wav", fetch("/radio/stream?track=t1").let { it.first to it.second })
        assertEquals(404, fetch("/radio/stream?track=t2").first)

        DropboxStub.root.deleteRecursively()
        File(DropboxStub.root, "Music/song.mp3").apply { parentFile!!.mkdirs(); writeText("la la la") }
        // The sign-in URL is followed with redirects off so that the code can be read from the
        // Location header.
        val back = (URL(s.dropbox.signInUrl()).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
            .getHeaderField("Location")
        s.dropbox.finishSignIn(back.substringAfter("code="))
        // An uncached Dropbox file is served as a 307 to a temporary content link.
        val (code, link, _) = fetch("/dbx?path=" + Dropbox.encodePath("/music/song.mp3"))
        assertTrue(code == 307 && link.startsWith("https://content.dropboxapi.com/temp/"))
        assertEquals("la la la", offMain { URL(link).readText() })
        // After keepFolder, deleting the stub's files does not matter: /dbx answers 200 with the
        // kept copy's bytes.
        s.dropbox.keepFolder("/music")
        DropboxStub.root.deleteRecursively()
        assertEquals("la la la", String(fetch("/dbx?path=" + Dropbox.encodePath("/music/song.mp3")).third!!))
    }

    @Test
    fun phonePlayerPlaysOnThePhoneAndStandsDownForTheCar() {
        // A 60-second track is added to MediaStore; its length comes back as durationMs 60000 once
        // the phone player has read it.
        val long = File(app.filesDir, "long.wav").apply { writeBytes(Stubs.wav(60, 440.0)) }
        val id = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("title", "Long Drive"); put("album_id", 3); put("_data", long.path)
        })!!.lastPathSegment
        val s = start()
        s.repeat = CarSession.REPEAT_ONE
        s.play("songs|$id")
        s.markPhoneStart()                                     // play pressed on the phone
        // The phone's player read the file through the link and told the session its length.
        waitFor(20_000) { s.phonePlaying && s.musicJson().getJSONObject("item").getLong("durationMs") == 60_000L }
        car("/api/hello?car=car-a")                          // keeps playing here and asks
        assertTrue(s.getOutput() == CarSession.OUTPUT_PHONE && s.askMoveToCar)
        // A moment later the phone is still playing, so asking alone moves nothing.
        later(1)
        assertTrue(s.phonePlaying)
        // After the output moves to the car, the epoch stays the same across later(2), showing the
        // phone sent no more reports.
        car("/api/output?to=car")
        waitFor { !s.phonePlaying }
        val epoch = s.musicJson().getInt("epoch")
        later(2)
        assertEquals(epoch, s.musicJson().getInt("epoch"))      // nothing more from the phone
    }

    @Test
    fun obdLinkFromTheServiceOnTheSimulatorAndOverTcpWithOneBeepPerBreach() {
        // A maximum speed of 5 km/h makes the simulator breach it, and the log must hold exactly
        // one beep line, however long the breach lasts.
        ObdLink.setTarget(app, ObdLink.SIMULATOR, "Simulator")
        ObdLink.setMaxSpeed(app, 5)
        val s = start()
        waitFor(20_000) { s.obdJson().getBoolean("live") && s.obdJson().getJSONArray("tiles").getJSONObject(0).has("value") }
        later(3)
        assertEquals(1, CarLog.read(app).lines().count { it.contains("speed over 5 km/h: beep") })
        // The first service is destroyed before the second start(), which reaches a local ELM327
        // stub over TCP; use closes the stub afterwards.
        service!!.destroy()

        Elm327Stub().use { elm ->
            ObdLink.setTarget(app, "tcp:127.0.0.1:${elm.port}", "Wi-Fi")
            val again = start()
            waitFor(20_000) { again.obdJson().getBoolean("live") }
        }
    }

    @Test
    fun bootStartsTheLinkUnlessAutoLinkIsOffAndQuitStopsTheServices() {
        // The boot receiver starts CarLinkService by default; with AUTO_LINK false in the
        // "carsession" preferences, no service is started.
        LinkBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(CarLinkService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        app.getSharedPreferences("carsession", Context.MODE_PRIVATE).edit().putBoolean(LinkBootReceiver.AUTO_LINK, false).apply()
        LinkBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)

        AppQuit.quit(app)
        // generateSequence drains the stopped-service queue until it returns null; quit must stop
        // exactly these three services.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.shortClassName }.toSet()
        assertEquals(setOf(".trips.DriveRecorder", ".carlink.CarLinkService", ".music.MusicService"), stopped)
    }
}
