/*
 * Robolectric tests of CarSession built directly, without the service, over the songs added by
 * addSongs. Playback checks use the session's epoch: seek and track changes raise it, and reports
 * carrying an older epoch are ignored. State saved with saveNow is checked by building a second
 * CarSession on the same app. The tests cover browsing, playing, reporting and skipping, repeat
 * and shuffle, restoring a saved queue, admitting cars, phone calls, tiles, stations and recents,
 * search, YouTube, document folders, layouts during navigation, engine sound, turn announcements,
 * and reading YouTube ids from links.
 */
package com.obtevan.myandroidauto.carlink

import android.net.Uri
import android.provider.DocumentsContract
import com.obtevan.myandroidauto.offMain
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.addSongs
import com.obtevan.myandroidauto.later
import com.obtevan.myandroidauto.music.DocFolder
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.Place
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.video.YouTubeLinks
import com.obtevan.myandroidauto.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DocumentsStub
import stubs.RadioFeedStub
import stubs.Stubs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CarSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ids: List<Long>
    private lateinit var s: CarSession

    @Before
    fun up() {
        Stubs.start()
        later(60)
        ids = addSongs()
        // Every test gets a fresh session.
        s = CarSession(app)
    }

    private fun JSONArray.ids() = (0 until length()).map { getJSONObject(it).getString("id") }
    private fun JSONArray.titles() = (0 until length()).map { getJSONObject(it).getString("title") }
    private fun music() = s.musicJson()
    private fun title() = music().optJSONObject("item")?.getString("title")
    /**
     * Reports must carry this counter; the session ignores reports that carry an older value.
     */
    private fun epoch() = music().getInt("epoch")

    @Test
    fun browsePlayReportAndSkip() {
        assertTrue(s.browse(CarSession.ROOT_ID).ids().containsAll(listOf("songs", "albums", "artists", "radio", "docs")))
        val songs = s.browse("songs")
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), songs.titles())
        s.play(songs.ids()[1])
        // Playing the second song's id starts Bravo and queues all four songs as Now Playing.
        assertEquals("Bravo" to true, title() to music().getBoolean("playing"))
        assertEquals(4, s.browse(CarSession.NOW_PLAYING_ID).length())
        val e = epoch()
        s.report(5_000, true, false, e)
        assertEquals(5_000, music().getLong("positionMs"))
        // A report whose third argument is true moves to the next track and raises the epoch, so
        // the next report, still carrying e, is dropped and the position stays 0.
        s.report(0, false, true, e)
        assertEquals("Charlie", title())
        s.report(9_000, true, false, e)                       // from before the skip: ignored
        assertEquals(0, music().getLong("positionMs"))
        s.next()
        assertEquals("Delta", title())
        s.previous()
        assertEquals("Charlie", title())
        val before = epoch()
        // Seeking sets the position and raises the epoch by exactly one.
        s.seek(42_000)
        assertEquals(42_000L to before + 1, music().getLong("positionMs") to epoch())
    }

    @Test
    fun repeatShuffleAndPreviousAtTheEnds() {
        // Starting at Delta, the last track: next stays on Delta, and without repeat an end report
        // stops playback there.
        s.play("songs|${ids[3]}")
        s.next()
        assertEquals("Delta", title())
        s.report(0, false, true, epoch())
        assertEquals("Delta" to false, title() to music().getBoolean("playing"))
        s.repeat = CarSession.REPEAT_ONE
        s.report(0, true, true, epoch())
        assertEquals("Delta", title())
        s.next()                                               // by hand, repeat-one is ignored
        assertEquals("Delta", title())
        // With repeat-all, the end of the last track wraps round to Alpha.
        s.repeat = CarSession.REPEAT_ALL
        s.report(0, true, true, epoch())
        assertEquals("Alpha", title())
        s.report(2_500, true, false, epoch())
        // previous goes back a track only early in the current one: from Bravo at 2.5 s it returns
        // to Alpha, but at 10 s it restarts Bravo at 0.
        s.previous()                                           // at the first track: restart
        assertEquals("Alpha" to 0L, title() to music().getLong("positionMs"))
        s.next()
        s.report(2_500, true, false, epoch())
        s.previous()
        assertEquals("Alpha", title())
        s.next()
        s.report(10_000, true, false, epoch())
        s.previous()
        assertEquals("Bravo" to 0L, title() to music().getLong("positionMs"))
        // With shuffle on, the end of Bravo picks some other track.
        s.shuffle = true
        s.report(0, true, true, epoch())
        assertNotEquals("Bravo", title())
    }

    @Test
    fun queueComesBackParkedAndRadioAsksTheStationAgain() {
        s.play("songs|${ids[2]}")
        s.report(7_000, true, false, epoch())
        // The restored session has Charlie at 7000 ms but parked, not playing.
        s.saveNow()
        val again = CarSession(app).musicJson()
        assertEquals(Triple("Charlie", 7_000L, false),
            Triple(again.getJSONObject("item").getString("title"), again.getLong("positionMs"), again.getBoolean("playing")))

        // With the feed on air for 3 s, t1 is current; by restore time it has been 21 s, so the
        // new session asks the feed again and gets t2, parked.
        RadioFeedStub.onAirSince = System.currentTimeMillis() - 3_000
        s.play(CarSession.RADIO_ID)
        assertEquals("/radio/stream?track=t1", music().getJSONObject("item").getString("stream"))
        s.saveNow()
        RadioFeedStub.onAirSince = System.currentTimeMillis() - 21_000
        val radio = CarSession(app)
        waitFor { radio.musicJson().has("item") }
        assertEquals("Second Signal" to false, radio.musicJson().getJSONObject("item").getString("title") to radio.isPlaying())
        assertEquals("https://radio-feed.example/my-radio/files/t2.wav", radio.radioStreamUrl("t2"))
        assertNull(radio.radioStreamUrl("t1"))
    }

    @Test
    fun carsAreAdmittedHeldAndMissed() {
        // admit returns null when it lets a car in, and otherwise the refusal message.
        s.acceptingCars = false
        assertEquals(app.getString(R.string.cars_blocked), s.admit("car-a"))
        s.acceptingCars = true
        assertNull(s.admit("car-a"))
        later(3)
        assertEquals(app.getString(R.string.other_car_connected, "car-a"), s.admit("car-b"))
        assertNull(s.admit("car-a"))
        // After later(11) with no word from car-a, car-b is let in.
        later(11)
        assertNull(s.admit("car-b"))

        s.play("songs|${ids[0]}")
        // After later(31), checkCarGone pauses playback and asks to move it to the phone;
        // moveToPhone resumes it there and clears the question.
        later(31)
        s.checkCarGone()
        assertFalse(s.isPlaying())
        assertTrue(s.askMoveToPhone)
        s.moveToPhone()
        assertEquals(CarSession.OUTPUT_PHONE to true, s.getOutput() to s.isPlaying())
        assertFalse(s.askMoveToPhone)
    }

    @Test
    fun callsPauseOnlyWhatPlayed() {
        // A call resumes only what it paused: music the user paused before the call stays paused.
        s.play("songs|${ids[0]}")
        s.onCallState("ringing")
        assertFalse(s.isPlaying())
        s.onCallState("idle")
        assertTrue(s.isPlaying())
        s.pause()
        s.onCallState("offhook")
        s.onCallState("idle")
        assertFalse(s.isPlaying())
    }

    @Test
    fun tilesStationsAndRecents() {
        // tiles() always has three entries, and unset ones are empty pairs.
        s.setTile(2, "Radio", CarSession.RADIO_ID)
        assertEquals(listOf("" to "", "" to "", "Radio" to CarSession.RADIO_ID), s.tiles())

        // Adds 22 stations and removes index 0; the radio level lists live radio first, then the
        // stations by index as "station|i", with the add row last.
        for (i in 0..21) s.addStation("Station $i", "http://radio.test/$i")
        s.removeStation(0)
        assertEquals("Station 1", s.stations().first().first)
        val radio = s.browse(CarSession.RADIO_FOLDER_ID).ids()
        assertEquals(listOf(CarSession.RADIO_ID, "station|0"), radio.take(2))
        assertEquals(CarSession.ADD_STATION_ID, radio.last())

        // Indexes now count from Station 1, so "station|3" is Station 4. Recents keep 20 entries,
        // newest first, and a replay moves an entry to the front without duplicating it.
        for (i in 0..20) s.play("station|$i")
        s.play("station|3")
        assertEquals(20, s.recent().size)
        assertEquals(listOf("Station 4", "Station 21"), s.recent().take(2).map { it.title })
        assertEquals(1, s.recent().count { it.title == "Station 4" })
    }

    @Test
    fun browseLevels() {
        s.play("songs|${ids[1]}")
        assertEquals(listOf("Bravo"), s.browse(CarSession.RECENT_ID).titles())
        s.playlists.create("Mix")
        s.playlists.add("Mix", s.resolveItem("songs|${ids[3]}")!!)
        // The playlists level lists the new-playlist row first, then "playlist/<name>".
        assertEquals(listOf(CarSession.NEW_PLAYLIST_ID, "playlist/Mix"), s.browse(CarSession.PLAYLISTS_ID).ids())
        s.play(s.browse("playlist/Mix").ids().single())
        assertEquals("Delta", title())

        // Each search word may match a different field, such as the album name and the title.
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), s.browse("search/" + Uri.encode("road band")).titles())
        assertEquals(listOf("Delta"), s.browse("search/" + Uri.encode("album solo delta")).titles())
        // No match gives one row titled no_matches.
        assertEquals(listOf(app.getString(R.string.no_matches)), s.browse("search/zebra").titles())

        YouTubeLinks.remember(app, "Qz7Rv1Nw8Ke", YouTubeLinks.canonical("Qz7Rv1Nw8Ke"), "Highway Jazz")
        // The YouTube folder lists the paste row first, then history entries as "yt|<id>".
        assertEquals(listOf(CarSession.YT_PASTE_ID, "yt|Qz7Rv1Nw8Ke"), s.browse(CarSession.YT_FOLDER_ID).ids())
        // An unknown id plays as untitled, with "▶  " marking the current row; its fetched title
        // later replaces that and is written first into the history.
        s.play("yt|Xb3kT9pLm2Q")
        assertEquals(listOf(app.getString(R.string.yt_untitled), "Highway Jazz"), s.browse(CarSession.NOW_PLAYING_ID).titles()
            .map { it.removePrefix("▶  ") })
        waitFor { title() == "Morning Drive Mix" }
        assertEquals("Morning Drive Mix", YouTubeLinks.history(app).first().getString("title"))

        // With no folder saved, the documents level holds only the pick row.
        assertEquals(listOf(CarSession.PICK_FOLDER_ID), s.browse(CarSession.DOCS_ID).ids())
        Robolectric.setupContentProvider(DocumentsStub::class.java, DocumentsStub.AUTHORITY)
        DocumentsStub.root = File(app.filesDir, "Car Music").apply { File(this, "Live").mkdirs() }
        // notes.txt is left out; the level shows change_folder, then folders, then audio files by
        // name without extensions.
        listOf("b.mp3", "a.ogg", "notes.txt", "Live/c.mp3").forEach { File(DocumentsStub.root, it).writeText(it) }
        DocFolder.save(app, DocumentsStub.tree)
        val docs = s.browse(CarSession.DOCS_ID)
        assertEquals(listOf(app.getString(R.string.change_folder), "Live", "a", "b"), docs.titles())
        // A document track streams through /doc with its encoded document URI built from the tree.
        s.play(docs.ids()[3])
        assertEquals("b" to "/doc?uri=" + Uri.encode(DocumentsContract.buildDocumentUriUsingTree(DocumentsStub.tree, "root/b.mp3").toString()),
            title() to music().getJSONObject("item").getString("stream"))
        assertEquals(listOf("c"), s.browse(docs.ids()[1]).titles())
    }

    @Test
    fun layoutsRememberWhatTheyLeftAndNavigationSwitchesPanes() {
        // Switching to OBD remembers MAP; after later(31), checkObdGone returns to it, and
        // mirrorEnded does the same from MIRROR.
        s.layout = CarSession.LAYOUT_MAP
        s.layout = CarSession.LAYOUT_OBD
        s.checkObdGone()
        later(31)
        s.checkObdGone()
        assertEquals(CarSession.LAYOUT_MAP, s.layout)
        s.layout = CarSession.LAYOUT_MIRROR
        s.mirrorEnded()
        assertEquals(CarSession.LAYOUT_MAP, s.layout)

        s.nav.injectLocation(12.95, 77.585, 0f, null)
        // preview must run off the main thread and answers with ok; starting guidance switches to
        // BOTH, and stopping it switches to MUSIC.
        assertTrue(offMain { s.preview("Cubbon Park", 12.9763, 77.5929) }.getBoolean("ok"))
        s.startNavigation()
        assertEquals(CarSession.LAYOUT_BOTH, s.layout)
        s.stopNavigation()
        assertEquals(CarSession.LAYOUT_MUSIC, s.layout)
        // From the clock layout, starting navigation leaves the layout unchanged.
        s.layout = CarSession.LAYOUT_CLOCK
        offMain { s.preview("Cubbon Park", 12.9763, 77.5929) }
        s.startNavigation()
        assertEquals(CarSession.LAYOUT_CLOCK, s.layout)
    }

    @Test
    fun engineSoundNeedsTheCarAndALiveAdapterAndPausesTheMusic() {
        s.play("songs|${ids[0]}")
        ObdLink.setTarget(app, ObdLink.SIMULATOR, "Simulator")
        s.setEngineSound(true)
        assertFalse(s.engineOn)                                // no adapter
        val link = ObdLink(app).also { s.obd = it; it.start() }
        waitFor { s.isObdLive() }
        s.setEngineSound(true)
        assertFalse(s.engineOn)                                // no car
        s.admit("car-a")
        s.setEngineSound(true)
        assertTrue(s.engineOn && !s.isPlaying())
        s.setEngineSound(false)
        assertTrue(!s.engineOn && s.isPlaying())
        // After later(7) with no word from the car, engine sound switches itself off and the music
        // resumes.
        s.setEngineSound(true)
        later(7)
        assertFalse(s.engineJson().getBoolean("on"))           // car gone: off again
        assertTrue(s.isPlaying())
        link.stop()
    }

    @Test
    fun turnsAreAnnouncedAtEachTierOnce() {
        val start = LatLng(12.95, 77.585)
        s.nav.injectLocation(start.lat, start.lon, 0f, null)
        offMain { s.preview("Cubbon Park", 12.9763, 77.5929) }
        s.startNavigation()
        fun at(lat: Double, lon: Double = 77.585): String? {
            s.nav.injectLocation(lat, lon, 40f, null)
            return s.stateJson().getJSONObject("nav").optJSONObject("announce")?.let { it.getString("id") + " " + it.getString("text") }
        }
        // Places the fix that many metres south of the destination's latitude, at 111195 m per
        // degree; before(300) gives 12.9763 − 0.0026980 ≈ 12.9736.
        fun before(metres: Int) = at(12.9763 - metres / 111_195.0)
        val cue = "Turn right onto Second Road"
        // Whole announcements, ids included, are compared, so an equal result one step closer
        // means that tier was not announced again.
        assertNull(before(1000))
        val first = before(300)!!
        assertTrue(first.endsWith(" In 400 metres, $cue"))
        assertEquals(first, before(200))
        assertTrue(before(100)!!.endsWith(" In 150 metres, $cue"))
        val last = before(40)!!
        // The last cue drops the distance, and its id ends in "-2".
        assertTrue(last.endsWith("-2 $cue"))
        assertEquals(last, before(30))
        // Arriving gives its own announcement, once.
        val arrived = at(12.9763, 77.5929)!!
        assertTrue(arrived.endsWith(" Arrive at your destination"))
        assertEquals(arrived, at(12.9763, 77.5929))
    }

    @Test
    fun youTubeIdsFromTheUsualLinkForms() {
        // Ids are read from watch links, short links with a query, mobile links with other
        // parameters, shorts and embeds.
        for (link in listOf("https://www.youtube.com/watch?v=Xb3kT9pLm2Q", "see https://youtu.be/Xb3kT9pLm2Q?si=abc",
                "https://m.youtube.com/watch?feature=share&v=Xb3kT9pLm2Q&t=30", "https://youtube.com/shorts/Xb3kT9pLm2Q",
                "https://www.youtube.com/embed/Xb3kT9pLm2Q"))
            assertEquals(link, "Xb3kT9pLm2Q", YouTubeLinks.idFrom(link))
        // Other hosts, an id of the wrong form and plain text all give null.
        for (text in listOf("https://example.com/watch?v=Xb3kT9pLm2Q", "https://youtu.be/short", "no link here"))
            assertNull(text, YouTubeLinks.idFrom(text))
    }
}
