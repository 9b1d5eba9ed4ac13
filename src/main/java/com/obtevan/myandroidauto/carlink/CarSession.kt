/*
 * Keeps the state of a car session on the phone: the play queue and where it sounds, the browse
 * tree shown on the car's glass, hooks into navigation, adapter readings, the screen layout and
 * which single car may talk. browse returns children under string ids, and play parses the same id
 * schemes to rebuild the queue. The car's player then calls report with its position and epoch,
 * and stateJson gathers everything for the glass. Queue fields are guarded by synchronizing on the
 * instance, while NavEngine is read through the main looper via onMainSync or main.post. Settings,
 * tiles, stations, recents and the queue live in the "carsession" preferences, and the queue is
 * restored when the object is built.
 */
package com.obtevan.myandroidauto.carlink

import android.app.AlarmManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.obtevan.myandroidauto.EngineSound
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.music.DocFolder
import com.obtevan.myandroidauto.music.Dropbox
import com.obtevan.myandroidauto.music.LiveTrack
import com.obtevan.myandroidauto.music.MusicLibrary
import com.obtevan.myandroidauto.music.Playlists
import com.obtevan.myandroidauto.music.RadioStation
import com.obtevan.myandroidauto.music.Song
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.NavEngine
import com.obtevan.myandroidauto.nav.Place
import com.obtevan.myandroidauto.nav.Places
import com.obtevan.myandroidauto.nav.Route
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.ObdParams
import com.obtevan.myandroidauto.onMain
import com.obtevan.myandroidauto.trips.DriveRecorder
import com.obtevan.myandroidauto.trips.TripLog
import com.obtevan.myandroidauto.video.YouTubeLinks
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Building an instance reads preferences, registers a navigation listener and restores the saved
 * queue, so construction already touches storage and may start a background station lookup.
 */
class CarSession(private val context: Context) {

    companion object {
        /**
         * Folder ids are a plain name or a prefix plus an encoded key, and a playable id is its
         * folder id, a bar and a key, such as "album/7|42". resolveItem and play split on the last
         * bar, so keys go through Uri.encode or Dropbox.encodePath first. Ids built around a bar,
         * like "dropbox|keep|" or "playlists|new", name actions or single items rather than
         * folders.
         */
        const val ROOT_ID = "root"
        private const val SONGS_ID = "songs"
        private const val ALBUMS_ID = "albums"
        private const val ARTISTS_ID = "artists"
        const val SEARCH_PREFIX = "search/"
        private const val ALBUM_PREFIX = "album/"
        private const val ARTIST_PREFIX = "artist/"
        const val NOW_PLAYING_ID = "nowplaying"
        const val RECENT_ID = "recent"
        const val RECENT_RANDOM_ID = "recentrandom"
        const val PLAYLISTS_ID = "playlists"
        const val PLAYLIST_PREFIX = "playlist/"
        const val NEW_PLAYLIST_ID = "playlists|new"
        const val DROPBOX_ID = "dropbox"
        const val DROPBOX_PREFIX = "dropbox/"
        const val DROPBOX_KEEP_PREFIX = "dropbox|keep|"
        const val DROPBOX_UNKEEP_PREFIX = "dropbox|unkeep|"
        const val DROPBOX_HOME_PREFIX = "dropbox|home|"
        const val YT_FOLDER_ID = "youtube"
        const val YT_PREFIX = "yt|"
        const val YT_PASTE_ID = "youtube|paste"
        const val DROPBOX_LOGIN_ID = "dropbox|login"
        const val DROPBOX_LOGOUT_ID = "dropbox|logout"
        const val DROPBOX_KEY_ID = "dropbox|key"
        const val PICK_FOLDER_ID = "docs|pick"
        const val DOCS_ID = "docs"
        const val DOCS_PREFIX = "docs/"
        const val RADIO_FOLDER_ID = "radio"
        const val RADIO_ID = "radio|live"
        const val STATION_PREFIX = "station|"
        const val ADD_STATION_ID = "radio|add"

        /**
         * Values of the layout property. Entering obd or mirror records the layout shown before it
         * so checkObdGone and mirrorEnded can go back, and mirror itself is never written to
         * preferences.
         */
        const val LAYOUT_BOTH = "both"
        const val LAYOUT_MUSIC = "music"
        const val LAYOUT_MAP = "map"
        const val LAYOUT_MIRROR = "mirror"
        const val LAYOUT_CLOCK = "clock"
        const val LAYOUT_OBD = "obd"
        const val LAYOUT_PHOTOS = "photos"
        const val LAYOUT_DASH = "dash"
        const val LAYOUT_CYCLE = "cycle"

        const val OUTPUT_CAR = "car"
        const val OUTPUT_PHONE = "phone"

        private const val RETRY_MS = 5000L
        /**
         * Stored in announceTier on arrival. Being above the distance tiers 0 to 2 means the
         * arrival message is built only once.
         */
        private const val ARRIVED_TIER = 9
        /**
         * A different car is refused while the current one was heard less than this long ago.
         */
        private const val CAR_HOLD_MS = 10000L
        /**
         * Silence longer than this counts as the car having gone: checkCarGone pauses car playback
         * and admit resets the away state.
         */
        private const val CAR_GONE_MS = 30000L
        private const val OBD_GRACE_MS = 30000L
        /**
         * A contact after a silence longer than this forces an immediate station check through
         * touch.
         */
        private const val RECONNECT_GAP_MS = 10000L
        /**
         * A live station position further than this from the local one is resynced by
         * followStation.
         */
        private const val DRIFT_MS = 6000L
        /**
         * While the live station plays, report polls the station at most this often unless the
         * track ended.
         */
        private const val STATION_CHECK_MS = 20000L

        const val REPEAT_NONE = "none"
        const val REPEAT_ONE = "one"
        const val REPEAT_ALL = "all"
    }

    /**
     * Main-looper handler. Navigation work from other threads is posted through it, and
     * followStation uses it for delayed retries.
     */
    private val main = Handler(Looper.getMainLooper())
    val nav = NavEngine(context)
    private val prefs = context.getSharedPreferences("carsession", Context.MODE_PRIVATE)
    val dropbox = Dropbox(context)
    val playlists = Playlists(context)
    val trips = TripLog(context)

    /** The phone's call state, sent to the car with the rest of the state. */
    @Volatile
    var callState: String = "idle"
        private set

    /** Set when a call paused the music, so it carries on once the call is over. */
    private var pausedForCall = false

    /**
     * Each setting setter stores the field first and then writes through with apply(), which
     * returns at once and writes in the background, so readers on other threads see the new value
     * straight away.
     */
    @Volatile
    var evenVolume: Boolean = prefs.getBoolean("even", false)
        set(value) {
            field = value
            prefs.edit().putBoolean("even", value).apply()
        }

    /** Spoken turn prompts on (default) or off. */
    @Volatile
    var voice: Boolean = prefs.getBoolean("voice", true)
        set(value) {
            field = value
            prefs.edit().putBoolean("voice", value).apply()
        }

    @Volatile
    var shuffle: Boolean = prefs.getBoolean("shuffle", false)
        set(value) {
            field = value
            prefs.edit().putBoolean("shuffle", value).apply()
        }

    @Volatile
    var repeat: String = prefs.getString("repeat", REPEAT_NONE) ?: REPEAT_NONE
        set(value) {
            field = value
            prefs.edit().putString("repeat", value).apply()
        }

    /** Which panes the glass shows. Persisted so it comes back the way you left it. */
    @Volatile
    var layout: String = prefs.getString("layout", LAYOUT_BOTH)
        ?.takeIf { it != LAYOUT_MIRROR } ?: LAYOUT_BOTH
        set(value) {
            // The previous value is read before the field changes, so layoutBeforeObd and
            // layoutBeforeMirror get the pane that was showing. Setting obd while already on obd
            // keeps the older remembered layout. onMirrorLeft runs last, on the caller's thread,
            // after the new layout is visible.
            val was = field
            if (value == LAYOUT_OBD && was != LAYOUT_OBD) layoutBeforeObd = was
            if (value == LAYOUT_MIRROR && was != LAYOUT_MIRROR) layoutBeforeMirror = was
            field = value
            // Not persisted: mirror is a moment, not a setting.
            if (value != LAYOUT_MIRROR) prefs.edit().putString("layout", value).apply()
            if (was == LAYOUT_MIRROR && value != LAYOUT_MIRROR) onMirrorLeft?.invoke()
        }
    /**
     * Written only by the layout setter on entry into mirror, and read by mirrorEnded to go back.
     */
    @Volatile
    var layoutBeforeMirror = LAYOUT_BOTH
        private set
    private var layoutBeforeObd = LAYOUT_BOTH

    /**
     * Changed only through setEngineSound. engineJson turns it off when the car or adapter stops
     * being available.
     */
    @Volatile
    var engineOn: Boolean = false
        private set
    /**
     * Whether music was playing when the engine sound started, so turning the sound off resumes
     * only what it paused.
     */
    private var musicBeforeEngine = false

    @Volatile var onMirrorWanted: (() -> String)? = null

    /** Called when the layout leaves mirror. */
    @Volatile var onMirrorLeft: (() -> Unit)? = null

    /** The most recent fix the car reported by itself, and when it came. */
    @Volatile private var lastCarFix: LatLng? = null
    @Volatile private var lastCarFixAt = 0L

    @Volatile var mirror: ScreenMirror? = null

    @Volatile var phoneAudio: PhoneAudioCapture? = null
    /**
     * The last now-playing answer from PhoneMedia and when it was fetched. phoneSoundJson reuses
     * it for two seconds.
     */
    private var phoneSoundInfo: JSONObject? = null
    private var phoneSoundInfoAt = 0L

    /** When playback last started on the phone. */
    @Volatile
    var phoneStartAt = 0L
        private set

    // Where the music is playing: "car" or "phone".
    @Volatile
    private var output: String = OUTPUT_CAR

    /**
     * Raised by admit when a car connects while the phone is still playing. setOutput clears it
     * whether or not the output changes.
     */
    @Volatile
    var askMoveToCar = false
    /**
     * Raised by checkCarGone when car playback was paused because the car went away. moveToPhone,
     * keepPaused and a later admit clear it.
     */
    @Volatile
    var askMoveToPhone = false

    /** Whether the phone's own player is playing. */
    @Volatile
    var phonePlaying = false

    @Volatile
    var ducked = false
    @Volatile
    var muted = false

    /**
     * Clamped before storing, so 130 is saved as 100 and -5 as 0.
     */
    @Volatile
    var volume = prefs.getInt("volume", 100)
        set(value) {
            field = value.coerceIn(0, 100)
            prefs.edit().putInt("volume", field).apply()
        }

    /**
     * The last announcement built by updateAnnouncement, the step pointIndex it was for, and its
     * tier (0 to 2, or ARRIVED_TIER). A value of -1 means nothing has been announced yet.
     */
    private var announcement: JSONObject? = null
    private var announceStep = -1
    private var announceTier = -1

    /**
     * True while a followStation lookup is outstanding, so reports and retries never start a
     * second one.
     */
    private var checkingStation = false
    /**
     * When the station was last asked. A value of 0 makes the next radio report ask at once.
     */
    private var lastStationCheck = 0L
    /**
     * The last position reported by the car or set by seek, play or the station. lastReportedAt is
     * the elapsed time of that report and lets positionNowMs extrapolate.
     */
    private var positionMs = 0L
    private var lastReportedAt = 0L
    /**
     * A duration learned from the car's report for the item with this id. musicJson uses it when
     * the item itself carries 0, as Dropbox, local-folder and stream items do.
     */
    private var knownDurationFor: String? = null
    private var knownDurationMs = 0L

    /**
     * When false, admit refuses every car with the blocked message.
     */
    @Volatile
    var acceptingCars = true

    // Who is talking right now, and when they stopped. A successful
    // disconnect says goodbye, so another car can take over immediately;
    // a vanished car is trusted for a few seconds to come back on its
    // own before another one is allowed in.
    @Volatile
    var carAddress: String? = null
        private set
    /**
     * Stays 0 until the first contact. checkCarGone treats 0 as "no car yet" rather than as a long
     * silence.
     */
    @Volatile
    var lastContactAt = 0L
        private set
    /**
     * Makes checkCarGone act only once per absence. admit clears it when a car comes back after
     * CAR_GONE_MS or with no current car.
     */
    private var carGoneHandled = false
    /**
     * Set only when checkCarGone paused car playback. admit resumes playback if this and
     * askMoveToPhone are both still set.
     */
    private var pausedByCarGone = false

    /**
     * The car's buffering flag counts in bufferingNow only for six seconds after carBufferingAt,
     * so a flag a vanished car never cleared stops showing.
     */
    @Volatile
    var carBuffering = false
    @Volatile
    var carBufferingAt = 0L
    @Volatile
    var phoneBuffering = false

    @Volatile
    var closing = false

    /**
     * Elapsed time of the last viewer contact. isViewerConnected trusts it for five seconds.
     */
    @Volatile
    var lastViewerAt = 0L

    /**
     * The play queue and the current position in it, with -1 meaning none. Both are read and
     * written inside blocks synchronized on this instance, and the code that sets index keeps it
     * within queue.indices or at -1.
     */
    private val queue = mutableListOf<Item>()
    private var index = -1
    private var playing = false
    /**
     * Non-null while the live station plays. In that state next and previous do nothing,
     * positionNowMs does not extrapolate, saveQueue stores only a flag, and reports trigger
     * followStation.
     */
    private var radioTrack: LiveTrack? = null
    /** Bumped whenever playback jumps; reports from an older epoch are ignored. */
    private var epoch = 0
    /**
     * Throttle clocks for saveQueue: the full queue is written every ten seconds, the position
     * record every two.
     */
    private var lastSavedAt = 0L
    private var lastPosSavedAt = 0L
    /**
     * Set when the saved queue was the live station. admit uses it once to start the station when
     * resumeOnConnect is on.
     */
    private var wantsRadio = false

    private var lastRoute: Route? = null
    /**
     * Bumped each time the route object changes. routeJson and stateJson send it so the glass can
     * refetch the points only when it differs.
     */
    private var routeVersion = 0
    /**
     * The last seen navigating flag, so the listener acts only on a change.
     */
    private var wasNavigating = false

    @Volatile var obd: ObdLink? = null
    /**
     * Elapsed time when the OBD pane was first seen without a connection; 0 means no countdown is
     * running.
     */
    private var obdGoneSince = 0L
    private var unitMovingAt = 0L

    init {
        nav.addListener {
            val r = nav.route
            // Any change of route object bumps routeVersion, including a change to or from null.
            if (r != lastRoute) { lastRoute = r; routeVersion++ }
            // Navigation started or stopped: switch between map+music and music,
            // unless a dedicated pane is showing.
            if (nav.navigating != wasNavigating) {
                wasNavigating = nav.navigating
                // Only the default panes follow navigation. Starting it while on music switches to
                // both, and stopping it while on both switches to music; obd, mirror, clock,
                // photos, dash and cycle stay as they are.
                if (layout != LAYOUT_OBD && layout != LAYOUT_MIRROR && layout != LAYOUT_CLOCK &&
                    layout != LAYOUT_PHOTOS && layout != LAYOUT_DASH && layout != LAYOUT_CYCLE)
                    layout = if (nav.navigating) LAYOUT_BOTH else LAYOUT_MUSIC
            }
            // Feed every fix to the trip log, with the destination once navigation runs (not a preview's).
            nav.location?.let { trips.onLocation(it, isTripRecording(), nav.destination?.takeIf { nav.navigating }?.name) }
        }
        // Runs after the listener is registered and all fields are initialised, because it may
        // take the lock and start a station lookup.
        restoreQueue()
    }

    /**
     * Trimmed on write; an unset pin reads as the empty string.
     */
    var pin: String
        get() = prefs.getString("pin", "") ?: ""
        set(value) {
            prefs.edit().putString("pin", value.trim()).apply()
        }

    var lightMode: Boolean
        get() = prefs.getBoolean("light", false)
        set(value) {
            prefs.edit().putBoolean("light", value).apply()
        }

    /** Pause on a call, carry on afterwards (if we paused it). */
    fun onCallState(state: String) {
        // Written before the lock, so readers see the call state even while playback is being
        // changed. A non-idle state pauses only music that is running, and the return to idle
        // resumes only if this method did the pausing. For example, a first non-idle state while
        // playing pauses and marks it, a second non-idle state changes nothing, and idle resumes
        // when a track is current.
        callState = state
        synchronized(this) {
            when {
                state != "idle" && playing -> {
                    playing = false
                    pausedForCall = true
                }
                state == "idle" && pausedForCall -> {
                    pausedForCall = false
                    if (index >= 0) playing = true
                }
            }
        }
    }

    /** "auto" (night from 18:30 to 06:00), "day" or "night". */
    var mapStyle: String
        get() = prefs.getString("mapstyle", "auto") ?: "auto"
        set(value) { prefs.edit().putString("mapstyle", value).apply() }

    /** Whether the glass should be dark right now. */
    fun isNight(): Boolean = when (mapStyle) {
        "night" -> true
        "day" -> false
        else -> {
            // It is night unless the hour is 6 to 17, or it is 18 before half past. For example,
            // 18:15 is day, 18:45 is night, 05:59 is night and 06:00 is day.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // 18:30 → night. 06:00 → day again.
            val daytime = hour < 18 && hour >= 6
            !(daytime || (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 18 &&
                Calendar.getInstance().get(Calendar.MINUTE) < 30))
        }
    }

    private fun randomOther(): Int {
        // Needs two items to find another one. With exactly two it returns the other, and with
        // more it draws until the draw differs from index.
        if (queue.size < 2) return index
        var pick: Int
        do {
            pick = (queue.indices).random()
        } while (pick == index)
        return pick
    }

    /** Engine RPM from the OBD adapter, or null when there is nothing fresh. */
    fun obdRpm(): Double? {
        val link = obd ?: return null
        // Side effect on every call: the adapter's fast RPM polling follows engineOn.
        link.fastRpm = engineOn
        // Example: with the engine sound on and a fast reading 1.2 s old, that reading is
        // returned. At 1.6 s old the code falls through to the regular readings, which count while
        // under three seconds old, and after that the result is null.
        val now = SystemClock.elapsedRealtime()

        // Engine sound on: the adapter polls RPM on its own, use that while it is recent.
        if (engineOn && now - link.rpmAt < 1500) return link.rpm
        // Otherwise fall back to the regular readings while they are fresh.
        if (now - link.readingsAt > 3000) return null
        // RPM sits in the regular readings under the "0C" key; a missing entry gives null.
        return link.readings["0C"]
    }

    /** Which soundalike engine the player synthesises (see [EngineSound.ENGINES]). */
    val engineIndex: Int
        get() = prefs.getInt("engineCar", 0).coerceIn(0, EngineSound.ENGINES.size - 1)

    /**
     * Stored as given. engineIndex clamps it on every read, so an out-of-range choice plays the
     * last or first engine.
     */
    fun pickEngine(i: Int) = prefs.edit().putInt("engineCar", i).apply()

    /** The engine sound needs the car and an OBD adapter that answers. */
    val engineAvailable: Boolean
        get() = isCarConnected() && (isObdLive() || obd?.let { it.isRunning && it.status.startsWith("connected") } == true)

    fun setEngineSound(on: Boolean) {
        // Turning on needs engineAvailable, while turning off is always allowed. A repeated
        // request does nothing, so musicBeforeEngine is not overwritten while the sound plays.
        if (on == engineOn) return
        if (on && !engineAvailable) return
        engineOn = on
        // Music pauses while the engine sound plays and comes back after.
        if (on) {
            musicBeforeEngine = isPlaying()
            if (musicBeforeEngine) pause()
        } else {
            if (musicBeforeEngine) resume()
            musicBeforeEngine = false
        }
    }

    fun engineJson(): org.json.JSONObject {
        // Called from stateJson, so polling the state is what switches the sound off once the car
        // or adapter goes away, resuming any music it paused. The rpm key is left out when obdRpm
        // has nothing fresh.
        if (engineOn && !engineAvailable) setEngineSound(false)
        return org.json.JSONObject().put("on", engineOn).put("car", engineIndex)
            .apply { obdRpm()?.let { put("rpm", it) } }
    }

    /** Seconds between photos in the Cycle pane. */
    var cycleSeconds: Int
        get() = prefs.getInt("cycleSeconds", 10)
        set(v) { prefs.edit().putInt("cycleSeconds", v.coerceIn(3, 600)).apply() }

    /** A car fix, if the car sent one recently enough to still believe. */
    fun freshCarFix(maxAgeMs: Long): LatLng? {
        // Needs both a connected car and a fix younger than maxAgeMs. Losing the car hides even a
        // fix only a moment old.
        val fix = lastCarFix ?: return null
        if (!isCarConnected() ||
            SystemClock.elapsedRealtime() - lastCarFixAt >= maxAgeMs) return null
        return fix
    }

    /** Screen mirroring stopped: go back to the layout shown before it. */
    fun mirrorEnded() {
        if (layout == LAYOUT_MIRROR) {
            // Falls back to both if nothing usable was remembered.
            layout = layoutBeforeMirror.takeIf { it != LAYOUT_MIRROR } ?: LAYOUT_BOTH
        }
    }

    private fun phoneSoundJson(): org.json.JSONObject {
        val audio = phoneAudio
        // Only while the capture is running and has heard something lately.
        val live = audio != null && audio.isRunning &&
                SystemClock.elapsedRealtime() - audio.lastAudibleAt < 1500
        // Example: a running capture last audible 1.2 s ago gives on=true, while 1.6 s ago gives
        // on=false and no metadata.
        val json = org.json.JSONObject().put("on", live)
        if (!live) return json

        // Asking the phone what plays costs a call: at most every two seconds.
        val now = SystemClock.elapsedRealtime()
        if (now - phoneSoundInfoAt > 2000) {
            phoneSoundInfo = PhoneMedia.nowPlaying(context)
            phoneSoundInfoAt = now
        }
        // Every key of the cached answer is copied into the reply, so an answer up to two seconds
        // old is shown between lookups.
        phoneSoundInfo?.let { for (key in it.keys()) json.put(key, it.get(key)) }
        return json
    }

    /**
     * Stamps phoneStartAt with the elapsed clock; moveToPhone calls it after switching.
     */
    fun markPhoneStart() { phoneStartAt = SystemClock.elapsedRealtime() }

    fun getOutput(): String = output

    /** The car has been away long enough - stop playing there. */
    fun checkCarGone() {
        synchronized(this) {
            // Acts only after a car has been heard at all (lastContactAt above 0) and then silent
            // for more than 30 seconds. carGoneHandled limits the rest to one run per absence.
            val gone = lastContactAt > 0 && SystemClock.elapsedRealtime() - lastContactAt > CAR_GONE_MS
            if (!gone || carGoneHandled) return
            carGoneHandled = true
            // The car's fixes stopped with it: close the trip at its last fix unless still recording.
            if (!isTripRecording()) trips.currentTrip()?.let { trips.onLocation(it.points.last(), false, null) }
            // Pause, but don't resume on the phone on our own; ask instead.
            if (playing && output == OUTPUT_CAR) {
                // Only car playback is paused, so music already on the phone keeps going. The
                // forced save keeps the stop position across a restart.
                playing = false
                pausedByCarGone = true
                askMoveToPhone = true
                saveQueue(true)
            }
        }
    }

    /** The car disconnected cleanly - no waiting: the away-clock is pushed
     *  past the threshold and checkCarGone does the rest. */
    fun carSaidGoodbye() {
        // Example: at elapsed 100000 this sets 69999, a gap of 30001 ms, so checkCarGone sees the
        // car as gone and isCarConnected turns false at once. A later touch sees a gap over
        // RECONNECT_GAP_MS and clears the station clock.
        lastContactAt = SystemClock.elapsedRealtime() - CAR_GONE_MS - 1
        checkCarGone()
    }

    /** Carry on playing on the handset. */
    fun moveToPhone() {
        // Resumes only with a current track. The epoch bump makes late reports from the car player
        // count as stale.
        synchronized(this) { askMoveToPhone = false; pausedByCarGone = false
            output = OUTPUT_PHONE; if (index >= 0) playing = true; epoch++ }
        markPhoneStart()
    }

    /** Leave it paused where it stopped; don't ask again. */
    fun keepPaused() {
        synchronized(this) { askMoveToPhone = false; pausedByCarGone = false }
    }

    /** Move playback between the car and the handset. */
    fun setOutput(to: String) {
        synchronized(this) {
            // Any call answers the question about moving to the car, even one naming the current
            // output.
            askMoveToCar = false
            if (output == to) return
            // The extrapolated position is stored before the switch so the new player starts about
            // where the old one was, and the forced save keeps it.
            positionMs = positionNowMs()
            output = to
            epoch++
            saveQueue(true)
        }
    }

    private fun positionNowMs(): Long {
        // Example: the last report said 60000 ms while playing, four seconds ago, so 64000 is
        // returned. A report 30 seconds old adds only the 10-second cap, giving 70000. Live radio,
        // paused music and a session with no report yet return the stored position.
        if (playing && lastReportedAt != 0L && radioTrack == null) {
            val elapsed = (SystemClock.elapsedRealtime() - lastReportedAt).coerceIn(0L, 10_000L)
            return positionMs + elapsed
        }
        return positionMs
    }

    var autoLink: Boolean
        get() = prefs.getBoolean("autolink", true)
        set(value) {
            prefs.edit().putBoolean("autolink", value).apply()
        }

    /** The tiles on the glass, as title/id pairs. */
    fun tiles(): List<Pair<String, String>> {
        // Stored as a JSON array of title/id objects; an unreadable value yields no tiles.
        val json = try {
            org.json.JSONArray(prefs.getString("tiles", "[]"))
        } catch (_: Exception) {
            org.json.JSONArray()
        }
        return (0 until json.length()).map {
            val t = json.getJSONObject(it)
            t.optString("title") to t.optString("id")
        }
    }

    /** Set a tile slot to title / folder id, padding with empty slots. */
    fun setTile(slot: Int, title: String, id: String) {
        val list = tiles().toMutableList()
        // Example: with two tiles, slot 3 pads the list to four entries with an empty pair at slot
        // 2, then writes slot 3.
        while (list.size <= slot) list.add("" to "")
        list[slot] = title to id
        prefs.edit().putString(
            "tiles",
            org.json.JSONArray(list.map { org.json.JSONObject().put("title", it.first).put("id", it.second) }).toString()
        ).apply()
    }

    fun clearTile(slot: Int) {
        val list = tiles().toMutableList()
        // An out-of-range slot changes nothing, but the list is still rewritten. Clearing keeps
        // the slot count and leaves an empty pair.
        if (slot in list.indices) list[slot] = "" to ""
        prefs.edit().putString(
            "tiles",
            org.json.JSONArray(list.map { org.json.JSONObject().put("title", it.first).put("id", it.second) }).toString()
        ).apply()
    }

    private fun updateAnnouncement() {
        // Called from stateJson on the main thread. Once navigation stops, an arrival message is
        // built once, and leaving the arrived state clears the announcement and its markers for
        // the next route.
        if (!nav.navigating) {
            if (nav.arrived && announceTier != ARRIVED_TIER) {
                announceTier = ARRIVED_TIER
                announcement = JSONObject().put("id", "arrived").put("text", context.getString(R.string.arrived))
            } else if (!nav.arrived) {
                announcement = null; announceStep = -1; announceTier = -1
            }
            return
        }
        val step = nav.nextStep ?: return
        val distance = nav.distanceToStepM
        // Beyond 450 m nothing changes, so the last announcement stays until a closer tier or a
        // new step replaces it.
        if (distance > 450) return
        // Example: 300 m gives tier 0 ("in 400 m"), 120 m gives tier 1 ("in 150 m"), and 40 m
        // gives tier 2, the bare cue.
        val tier = when {
            distance > 180 -> 0
            distance > 60 -> 1
            else -> 2
        }
        // The same step is announced again only when it reaches a closer tier, so hovering around
        // a boundary or drifting back out does not repeat the prompt.
        if (step.pointIndex == announceStep && tier <= announceTier) return
        announceStep = step.pointIndex
        announceTier = tier
        val cue = Instructions.cue(step)
        // The id pairs the step's pointIndex with the tier, such as "37-1", so the glass can tell
        // a new prompt from one already spoken.
        announcement = JSONObject()
            .put("id", "${step.pointIndex}-$tier")
            .put("text", when (tier) {
                0 -> context.getString(R.string.say_in_metres, 400, cue)
                1 -> context.getString(R.string.say_in_metres, 150, cue)
                else -> cue
            })
    }

    /** Whether playback is stalled waiting for data, on the phone or in the car. */
    private fun bufferingNow(): Boolean {
        // Applies only while playing. The phone's flag counts at once; the car's counts only when
        // the car is connected, playback is on the car and the flag is under six seconds old.
        if (!playing) return false
        if (phoneBuffering) return true
        return isCarConnected() && output == OUTPUT_CAR && carBuffering &&
            SystemClock.elapsedRealtime() - carBufferingAt < 6000
    }

    /**
     * True only after a viewer was heard within the last five seconds.
     */
    fun isViewerConnected(): Boolean =
        lastViewerAt > 0 && SystemClock.elapsedRealtime() - lastViewerAt < 5000

    /** When a car connects after being away, resume the queue or the live
     *  station on its own. Off by default. */
    var resumeOnConnect: Boolean
        get() = prefs.getBoolean("resume", false)
        set(value) {
            prefs.edit().putBoolean("resume", value).apply()
        }

    /**
     * itemJson and itemFrom round-trip Item for the queue and recents. An empty art string comes
     * back as null, and missing fields read as empty strings or 0.
     */
    private fun itemJson(i: Item) = JSONObject()
        .put("id", i.id).put("title", i.title).put("artist", i.artist)
        .put("album", i.album).put("art", i.artPath ?: "")
        .put("stream", i.streamPath).put("durationMs", i.durationMs)

    private fun itemFrom(j: JSONObject) = Item(
        id = j.optString("id"), title = j.optString("title"),
        artist = j.optString("artist"), album = j.optString("album"),
        artPath = j.optString("art").ifEmpty { null }, streamPath = j.optString("stream"),
        durationMs = j.optLong("durationMs"),
    )

    /** Remember the queue and where we were in it. Call with a lock held.
     *  The position goes out every two seconds, the whole queue every ten;
     *  a radio queue is saved as a flag only. */
    private fun saveQueue(force: Boolean = false) {
        // Example: with a report every second and no force, queuePos is written at most every two
        // seconds and the full queue at most every ten. A forced save writes both.
        val now = SystemClock.elapsedRealtime()
        if (force || now - lastPosSavedAt >= 2000) {
            lastPosSavedAt = now
            prefs.edit().putString("queuePos",
                JSONObject().put("index", index).put("positionMs", positionMs).toString()).apply()
        }
        if (!force && now - lastSavedAt < 10000) return
        lastSavedAt = now
        val json = JSONObject().put("index", index).put("positionMs", positionMs)
            .put("radio", radioTrack != null)
        val items = JSONArray()
        // A radio queue stores an empty item list; restoreQueue sees the radio flag and asks the
        // station again instead.
        if (radioTrack == null) for (i in queue) items.put(itemJson(i))
        json.put("items", items)
        prefs.edit().putString("queue", json.toString()).apply()
    }

    /** Bring back the last-played queue. Parked at its index, not playing -
     *  a process restart shouldn't start blaring on its own. */
    private fun restoreQueue() {
        val json = try {
            // No saved queue, or an unreadable one, leaves the session empty. The return inside
            // the try leaves the whole function.
            JSONObject(prefs.getString("queue", null) ?: return)
        } catch (_: Exception) { return }

        if (json.optBoolean("radio")) {
            wantsRadio = true
            // Fetch what the station plays now; queue it only if nothing else got queued meanwhile.
            Io.run { RadioStation.nowPlaying() }.onMain(context) { track, _ ->
                if (track == null) return@onMain
                // The lookup answers later. The queue is filled only if it is still empty, so a
                // track the user started meanwhile wins, and the station track is parked rather
                // than played.
                synchronized(this) {
                    if (queue.isEmpty()) {
                        queue.add(radioItem(track))
                        index = 0
                        radioTrack = track
                        positionMs = track.positionMs
                        playing = false
                    }
                }
            }
            return
        }

        val saved = json.optJSONArray("items") ?: return
        val pos = try { JSONObject(prefs.getString("queuePos", null) ?: "{}") } catch (_: Exception) { JSONObject() }
        synchronized(this) {
            queue.clear()
            for (j in 0 until saved.length()) queue.add(itemFrom(saved.getJSONObject(j)))
            // Example with five saved items: a queue index of 2 and a newer queuePos index of 3 at
            // 45000 ms give index 3 at 45000. With a queuePos index of 7, out of range, index
            // falls back to 2 and the position comes from the queue record.
            val posIndex = pos.optInt("index", json.optInt("index", -1))
            index = posIndex.takeIf { it in queue.indices }
                ?: json.optInt("index", -1).takeIf { it in queue.indices } ?: -1
            // The separate position record is newer, but only if it is about the same track.
            positionMs = if (pos.has("positionMs") && posIndex == index) pos.optLong("positionMs")
            else json.optLong("positionMs")
            playing = false
        }
    }

    /**
     * Forced save under the lock, for callers outside this class.
     */
    fun saveNow() { synchronized(this) { saveQueue(true) } }

    /**
     * Newest first, at most 20 items as written by recordRecent; an unreadable store reads as
     * empty.
     */
    fun recent(): List<Item> {
        val json = try {
            JSONArray(prefs.getString("recent", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        return (0 until json.length()).map { itemFrom(json.getJSONObject(it)) }
    }

    private fun recordRecent(item: Item) {
        // Tracks are matched by streamPath, so replaying one moves it to the front instead of
        // duplicating it. The list is cut to 20, dropping the oldest.
        val list = recent().filterNot { it.streamPath == item.streamPath }.toMutableList()
        list.add(0, item)
        prefs.edit()
            .putString("recent", JSONArray(list.take(20).map { itemJson(it) }).toString()).apply()
    }

    fun stations(): List<Pair<String, String>> {
        val json = try {
            JSONArray(prefs.getString("stations", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        return (0 until json.length()).map {
            json.getJSONObject(it).let { s -> s.optString("name") to s.optString("url") }
        }
    }

    fun addStation(name: String, url: String) {
        // Appends without checking for duplicates. Station ids in browse are STATION_PREFIX plus
        // the list position.
        val list = stations() + (name to url)
        val json = JSONArray(list.map { (n, u) -> JSONObject().put("name", n).put("url", u) })
        prefs.edit().putString("stations", json.toString()).apply()
    }

    fun removeStation(index: Int) {
        val list = stations().toMutableList()
        // An out-of-range index changes nothing. Later stations move down one position, and their
        // browse ids move with them.
        if (index in list.indices) list.removeAt(index)
        val json = JSONArray(list.map { (n, u) -> JSONObject().put("name", n).put("url", u) })
        prefs.edit().putString("stations", json.toString()).apply()
    }

    /** The car is talking to us. After a gap, check the station again right away. */
    fun touch() {
        val now = SystemClock.elapsedRealtime()
        // Example: after a 12-second silence the station clock is zeroed, so the next radio report
        // asks the station at once. Contacts every second leave it alone.
        if (now - lastContactAt > RECONNECT_GAP_MS) synchronized(this) { lastStationCheck = 0L }
        lastContactAt = now
    }

    /** May this car connect? Returns the reason it may not, or null. Blocked when
     *  cars are switched off, or while a different car was heard less than
     *  CAR_HOLD_MS ago. */
    fun admit(address: String): String? {
        synchronized(this) {
            // Refused when cars are switched off, or when another address was heard under
            // CAR_HOLD_MS ago; the message names that car. The same address passes the hold check.
            if (!acceptingCars) return context.getString(R.string.cars_blocked)
            val current = carAddress
            val held = current != null && current != address &&
                SystemClock.elapsedRealtime() - lastContactAt < CAR_HOLD_MS
            if (held) return context.getString(R.string.other_car_connected, current)
            // wasAway decides resume-on-connect, and the wider 30-second test decides whether the
            // away state is reset and the output chosen again. Example: car A has been silent for
            // 15 s and car B arrives. B is admitted and counts as away, but the reset runs only
            // after 30 s or with no current car.
            val wasAway = SystemClock.elapsedRealtime() - lastContactAt > CAR_HOLD_MS || current == null
            if (SystemClock.elapsedRealtime() - lastContactAt > CAR_GONE_MS || current == null) {
                // An unanswered question about moving to the phone means the user did nothing, so
                // playback restarts on the output chosen just below.
                synchronized(this) {
                    // Paused because the car went away and nobody answered the question: carry on.
                    if (pausedByCarGone && askMoveToPhone && index >= 0) playing = true
                    pausedByCarGone = false; askMoveToPhone = false; carGoneHandled = false
                }
                // The phone is still playing: keep it there and ask about moving it to the car.
                if (phonePlaying) { output = OUTPUT_PHONE; askMoveToCar = true }
                else { output = OUTPUT_CAR; askMoveToCar = false }
            }
            carAddress = address
            touch()
            // Resumes only after an absence and only when the setting is on. A saved radio queue
            // starts the station once; otherwise a parked track starts.
            if (wasAway && resumeOnConnect) {
                if (wantsRadio) { wantsRadio = false
                    // play(RADIO_ID) looks the station up and may throw; its failures are dropped
                    // here.
                    Io.run { try { play(RADIO_ID) } catch (_: Exception) {} }  // keep it off this thread
                }
                else if (index >= 0 && !playing) playing = true
            }
            return null
        }
    }

    /**
     * A five-second window on the last contact.
     */
    fun isCarConnected(): Boolean = SystemClock.elapsedRealtime() - lastContactAt < 5000

    /**
     * Browse entries share one shape: id, title, subtitle, art and the browsable/playable pair.
     * Notices are neither, and some get an action id in place of "notice" so the glass can send it
     * back.
     */
    private fun folder(id: String, title: String, subtitle: String? = null, artPath: String? = null) =
        JSONObject().put("id", id).put("title", title).put("subtitle", subtitle ?: "")
            .put("art", artPath ?: "").put("browsable", true).put("playable", false)

    private fun playable(id: String, title: String, subtitle: String, artPath: String?) =
        JSONObject().put("id", id).put("title", title).put("subtitle", subtitle)
            .put("art", artPath ?: "").put("browsable", false).put("playable", true)

    private fun notice(text: String) =
        JSONObject().put("id", "notice").put("title", text).put("subtitle", "").put("art", "")
            .put("browsable", false).put("playable", false)

    /** The children of a browse folder, as items for the glass. */
    fun browse(parentId: String): JSONArray {
        val items = JSONArray()
        when {
            parentId == ROOT_ID -> {
                // The queue size is read under the lock, and the now-playing folder is listed only
                // when something is queued.
                val queued = synchronized(this) { queue.size }
                if (queued > 0) items.put(folder(NOW_PLAYING_ID, context.getString(R.string.now_playing_list),
                    context.getString(R.string.track_count, queued)))
                items.put(folder(RECENT_ID, context.getString(R.string.recently_played),
                    context.getString(R.string.track_count, recent().size)))
                items.put(folder(PLAYLISTS_ID, context.getString(R.string.playlists),
                    context.getString(R.string.playlist_count, playlists.names().size)))
                // The recently played tracks, shuffled.
                items.put(playable(RECENT_RANDOM_ID, context.getString(R.string.play_random_recent),
                    context.getString(R.string.play_random_recent_sub, recentTracks().size), null))
                items.put(folder(SONGS_ID, context.getString(R.string.songs)))
                items.put(folder(ALBUMS_ID, context.getString(R.string.albums)))
                items.put(folder(ARTISTS_ID, context.getString(R.string.artists)))
                // Dropbox is listed whether or not it is set up; the subtitle says what is missing.
                val dropboxSubtitle = when {
                    !dropbox.isConfigured -> context.getString(R.string.dropbox_needs_key)
                    dropbox.isSignedIn -> dropbox.accountName ?: context.getString(R.string.dropbox_signed_in_short)
                    else -> context.getString(R.string.dropbox_sign_in_hint)
                }
                items.put(folder(DROPBOX_ID, context.getString(R.string.dropbox), dropboxSubtitle))
                items.put(folder(YT_FOLDER_ID, context.getString(R.string.youtube),
                    context.getString(R.string.youtube_hint)))
                items.put(folder(RADIO_FOLDER_ID, context.getString(R.string.radio_folder),
                    context.getString(R.string.radio_station)))
                items.put(folder(DOCS_ID, context.getString(R.string.local_folder),
                    DocFolder.name(context) ?: context.getString(R.string.pick_folder_hint)))
            }
            // Everything outside Dropbox is handled here. Dropbox falls to the three branches
            // below, picked by its setup state.
            parentId != DROPBOX_ID && !parentId.startsWith(DROPBOX_PREFIX) -> {
                if (parentId == DOCS_ID || parentId.startsWith(DOCS_PREFIX)) {
                    val tree = DocFolder.tree(context)
                    // Without a picked tree the folder shows only the action to pick one. At the
                    // tree's top level the same action is offered to change it.
                    if (tree == null) {
                        items.put(notice(context.getString(R.string.pick_folder)).put("id", PICK_FOLDER_ID))
                    } else {
                        if (parentId == DOCS_ID) {
                            items.put(notice(context.getString(R.string.change_folder)).put("id", PICK_FOLDER_ID))
                        }
                        val entries = try {
                            // A listing failure shows as an empty folder with the no-audio notice.
                            DocFolder.list(context, tree, docIdOf(parentId))
                        } catch (_: Exception) { emptyList() }
                        if (entries.isEmpty()) items.put(notice(context.getString(R.string.no_audio_here)))
                        for (e in entries) if (e.isDir) {
                            // Subfolders get DOCS_PREFIX plus the encoded docId. Files get the
                            // parent id, a bar and the encoded docId, which docItems rebuilds the
                            // same way so play and resolveItem can match them.
                            items.put(folder(DOCS_PREFIX + Uri.encode(e.docId), e.name))
                        } else {
                            items.put(playable("${parentId}|${Uri.encode(e.docId)}", DocFolder.title(e.name),
                                DocFolder.name(context) ?: "", null))
                        }
                    }
                } else when {
                    parentId == PLAYLISTS_ID -> {
                        items.put(notice(context.getString(R.string.new_playlist)).put("id", NEW_PLAYLIST_ID))
                        val names = playlists.names()
                        if (names.isEmpty()) items.put(notice(context.getString(R.string.no_playlists)))
                        for (name in names) {
                            // Playlist names are encoded into the id and decoded again by the
                            // child listing, resolveItem and play.
                            items.put(folder(PLAYLIST_PREFIX + Uri.encode(name), name,
                                context.getString(R.string.track_count, playlists.tracks(name).size)))
                        }
                    }
                    parentId.startsWith(PLAYLIST_PREFIX) -> {
                        val tracks = playlists.tracks(Uri.decode(parentId.removePrefix(PLAYLIST_PREFIX)))
                        if (tracks.isEmpty()) items.put(notice(context.getString(R.string.empty_playlist)))
                        // Children are addressed by position, as in "playlist/Name|3", so
                        // reordering the playlist changes what an id points at.
                        for ((i, t) in tracks.withIndex()) {
                            items.put(playable("$parentId|$i", t.title, listOf(t.artist, t.album)
                                .filter { it.isNotBlank() }.joinToString(" · "), t.artPath))
                        }
                    }
                    // The pasted YouTube links, all of them playable.
                    parentId == YT_FOLDER_ID -> {
                        // Starts a background sync and lists the history as it is now.
                        YouTubeLinks.syncLater(context)
                        items.put(notice(context.getString(R.string.youtube_paste)).put("id", YT_PASTE_ID))
                        for (entry in YouTubeLinks.history(context)) {
                            val vid = entry.optString("id")
                            items.put(playable(YT_PREFIX + vid,
                                entry.optString("title").ifEmpty { context.getString(R.string.youtube) },
                                "YouTube",
                                "/art?url=" + Uri.encode("https://i.ytimg.com/vi/$vid/hqdefault.jpg")))
                        }
                    }
                    parentId == RADIO_FOLDER_ID -> {
                        items.put(playable(RADIO_ID, context.getString(R.string.radio_live),
                            context.getString(R.string.radio_live_subtitle), null))
                        // Ids are STATION_PREFIX plus the position in the stored list, which play
                        // matches.
                        for ((i, station) in stations().withIndex()) {
                            val (name, url) = station
                            items.put(playable(STATION_PREFIX + i, name, url, null))
                        }
                        items.put(notice(context.getString(R.string.add_station)).put("id", ADD_STATION_ID))
                    }
                    parentId == NOW_PLAYING_ID -> {
                        // The queue and index are copied together under the lock, so the marker
                        // lands on the right row even if playback moves while the list is built.
                        val (tracks, current) = synchronized(this) { queue.toList() to index }
                        if (tracks.isEmpty()) items.put(notice(context.getString(R.string.nothing_queued)))
                        for ((i, t) in tracks.withIndex()) {
                            items.put(playable("$NOW_PLAYING_ID|$i",
                                (if (i == current) "▶  " else "") + t.title,
                                listOf(t.artist, t.album).filter { n -> n.isNotBlank() }.joinToString(" · "),
                                t.artPath).put("current", i == current))
                        }
                    }
                    parentId == RECENT_ID -> {
                        val tracks = recent()
                        if (tracks.isEmpty()) items.put(notice(context.getString(R.string.nothing_recent)))
                        for ((i, t) in tracks.withIndex()) {
                            items.put(playable("$RECENT_ID|$i", t.title, listOf(t.artist, t.album)
                                .filter { it.isNotBlank() }.joinToString(" · "), t.artPath))
                        }
                    }
                    parentId == ALBUMS_ID -> {
                        // Grouped by albumId and sorted case-insensitively by the first song's
                        // album name. Each album uses that song's artist as its subtitle.
                        val albums = MusicLibrary.songs(context).groupBy { it.albumId }.values
                            .sortedBy { it[0].album.lowercase() }
                        if (albums.isEmpty()) items.put(emptyNotice())
                        for (album in albums) {
                            items.put(folder(ALBUM_PREFIX + album[0].albumId, album[0].album,
                                album[0].artist, artPath = "/art/${album[0].albumId}"))
                        }
                    }
                    parentId == ARTISTS_ID -> {
                        // Grouped by the exact artist string, so names spelt differently become
                        // separate folders.
                        val artists = MusicLibrary.songs(context).groupBy { it.artist }.entries
                            .sortedBy { it.key.lowercase() }
                        if (artists.isEmpty()) items.put(emptyNotice())
                        for ((artist, tracks) in artists) {
                            items.put(folder(ARTIST_PREFIX + Uri.encode(artist), artist,
                                context.getString(R.string.song_count, tracks.size)))
                        }
                    }
                    parentId == SONGS_ID || parentId.startsWith(ALBUM_PREFIX) ||
                        parentId.startsWith(ARTIST_PREFIX) || parentId.startsWith(SEARCH_PREFIX) -> {
                        // Local songs come first. Dropbox hits are added only for searches, only
                        // when signed in, and are searched from the home path.
                        val songs = songsIn(parentId)
                        for (song in songs) {
                            items.put(playable("$parentId|${song.id}", song.title, song.artist,
                                artPath = "/art/${song.albumId}"))
                        }
                        var dropboxHits = 0
                        if (parentId.startsWith(SEARCH_PREFIX) && dropbox.isSignedIn) {
                            val words = Uri.decode(parentId.removePrefix(SEARCH_PREFIX)).trim()
                            val hits = try {
                                dropbox.search(words, dropbox.homePath)
                            } catch (_: Exception) { emptyList() }
                            for (hit in hits) {
                                // Play from the folder the file lives in, not from the search.
                                val folder = hit.path.substringBeforeLast('/', "")
                                // A hit's id uses its containing folder, and a file at the top
                                // level uses DROPBOX_ID, so playing it queues the whole folder
                                // through dropboxItems.
                                val folderId = if (folder.isEmpty()) DROPBOX_ID
                                else DROPBOX_PREFIX + Dropbox.encodePath(folder)
                                items.put(playable("$folderId|${Dropbox.encodePath(hit.path)}",
                                    Dropbox.title(hit.name), context.getString(R.string.dropbox), null))
                                dropboxHits++
                            }
                        }
                        // The empty notice appears only when neither source found anything; a
                        // search gets the no-matches wording.
                        if (songs.isEmpty() && dropboxHits == 0) {
                            items.put(if (parentId.startsWith(SEARCH_PREFIX))
                                notice(context.getString(R.string.no_matches)) else emptyNotice())
                        }
                    }
                }
            }
            // Not configured: shows the action to enter a key and a help line.
            !dropbox.isConfigured -> items.put(
                notice(context.getString(R.string.dropbox_enter_key)).put("id", DROPBOX_KEY_ID)
            ).put(notice(context.getString(R.string.dropbox_key_help)))
            // Configured but signed out: offers sign-in, or changing the key, showing its first
            // four characters.
            !dropbox.isSignedIn -> items.put(
                notice(context.getString(R.string.dropbox_sign_in)).put("id", DROPBOX_LOGIN_ID)
            ).put(
                notice(context.getString(R.string.dropbox_change_key, dropbox.appKey.take(4)))
                    .put("id", DROPBOX_KEY_ID)
            )
            else -> {
                val home = dropbox.homePath
                // The root means the home path; other folders decode their path from the id.
                val path = if (parentId == DROPBOX_ID) home
                else Dropbox.decodePath(parentId.removePrefix(DROPBOX_PREFIX))
                // At the root the notices offer sign-out, plus clearing the home when one is set.
                // Elsewhere, a folder other than the home can be made the home.
                if (parentId == DROPBOX_ID) {
                    items.put(notice(context.getString(R.string.dropbox_sign_out, dropbox.accountName ?: ""))
                        .put("id", DROPBOX_LOGOUT_ID))
                    // A home folder is set: offer to clear it.
                    if (home.isNotEmpty()) items.put(
                        notice(context.getString(R.string.dropbox_change_home)).put("id", DROPBOX_HOME_PREFIX)
                    )
                } else if (path != home) {
                    // Any folder can be the home: browse to it, touch it.
                    items.put(notice(context.getString(R.string.dropbox_set_home, path.substringAfterLast('/')))
                        .put("id", DROPBOX_HOME_PREFIX + Dropbox.encodePath(path)))
                }
                // Keep this folder's files on the phone, or stop keeping them.
                val kept = dropbox.keptCount(path)
                // The keep action flips: with kept files it offers to stop keeping them, otherwise
                // to keep the folder. Both carry the encoded path.
                items.put(
                    notice(if (kept > 0) context.getString(R.string.dropbox_kept, kept)
                    else context.getString(R.string.dropbox_keep))
                        .put("id", if (kept > 0) DROPBOX_UNKEEP_PREFIX + Dropbox.encodePath(path)
                        else DROPBOX_KEEP_PREFIX + Dropbox.encodePath(path))
                )
                val entries = try {
                    dropbox.list(path)
                } catch (e: Exception) {
                    // A listing failure ends browse early with the error text, leaving the action
                    // notices above it in place.
                    items.put(notice(e.message ?: context.getString(R.string.search_failed)))
                    return items
                }
                if (entries.isEmpty()) items.put(notice(context.getString(R.string.no_audio_here)))
                for (e in entries) if (e.isDir) {
                    items.put(folder(DROPBOX_PREFIX + Dropbox.encodePath(e.path), e.name))
                } else {
                    // Files keep parentId in their id, so the root's files read "dropbox|…" and a
                    // subfolder's read "dropbox/…|…", matching what dropboxItems builds.
                    items.put(playable("${parentId}|${Dropbox.encodePath(e.path)}", Dropbox.title(e.name),
                        context.getString(if (dropbox.isKept(e.path)) R.string.dropbox_on_phone else R.string.dropbox),
                        null))
                }
            }
        }
        return items
    }

    /** Shared empty-state notice for the song lists. */
    private fun emptyNotice() = notice(
        context.getString(
            if (MusicLibrary.hasPermission(context)) R.string.no_music else R.string.no_music_permission
        )
    )

    private fun songsIn(folderId: String): List<Song> {
        // Reads the whole library once and filters it; unknown folder ids give an empty list.
        val all = MusicLibrary.songs(context)
        return when {
            folderId == SONGS_ID -> all
            folderId.startsWith(ALBUM_PREFIX) -> {
                // A non-numeric album id becomes null, which matches no song.
                val albumId = folderId.removePrefix(ALBUM_PREFIX).toLongOrNull()
                all.filter { it.albumId == albumId }
            }
            folderId.startsWith(ARTIST_PREFIX) -> {
                val artist = Uri.decode(folderId.removePrefix(ARTIST_PREFIX))
                all.filter { it.artist == artist }
            }
            // Every word, in any order, across title, artist and album.
            folderId.startsWith(SEARCH_PREFIX) -> {
                // Example: "sky lo" splits into two words, and a song "Blue Sky" by "Lou" matches
                // because both words appear somewhere in its title, artist and album. A blank
                // query matches nothing.
                val words = Uri.decode(folderId.removePrefix(SEARCH_PREFIX)).lowercase().split(' ')
                    .filter { it.isNotBlank() }
                if (words.isEmpty()) emptyList()
                else all.filter { song ->
                    val haystack = "${song.title} ${song.artist} ${song.album}".lowercase()
                    words.all { it in haystack }
                }
            }
            else -> emptyList()
        }
    }

    /** Playable files in a Dropbox folder. */
    private fun dropboxItems(folderId: String): List<Item> {
        // The folder's last path segment fills the artist slot and the Dropbox label fills the
        // album slot; an empty path uses the label for both. Listing errors are not caught here,
        // so play passes them on. Durations are 0 until the car reports one.
        val path = if (folderId == DROPBOX_ID) dropbox.homePath else Dropbox.decodePath(folderId.removePrefix(DROPBOX_PREFIX))
        val album = path.substringAfterLast('/').ifEmpty { context.getString(R.string.dropbox) }
        return dropbox.list(path).filter { !it.isDir }.map { e ->
            Item("$folderId|${Dropbox.encodePath(e.path)}", Dropbox.title(e.name), album,
                context.getString(R.string.dropbox), artPath = null,
                streamPath = "/dbx?path=" + Dropbox.encodePath(e.path), durationMs = 0)
        }
    }

    /** The local folder's docId for a folder id - null is the tree root. */
    private fun docIdOf(folderId: String): String? =
        if (folderId == DOCS_ID) null else Uri.decode(folderId.removePrefix(DOCS_PREFIX))

    /** Files in a folder of the local folder, as playable items. */
    private fun docItems(folderId: String): List<Item> {
        // With no picked tree this yields nothing. The tree's display name fills the artist slot
        // and the album is empty. Files stream through /doc with the encoded document uri.
        val tree = DocFolder.tree(context) ?: return emptyList()
        val album = DocFolder.name(context) ?: ""
        return DocFolder.list(context, tree, docIdOf(folderId)).filter { !it.isDir }.map { e ->
            Item("$folderId|${Uri.encode(e.docId)}", DocFolder.title(e.name), album, "", artPath = null,
                streamPath = "/doc?uri=" + Uri.encode(e.uri.toString()), durationMs = 0)
        }
    }

    /**
     * Local songs stream from /song/<id> with album art from /art/<albumId>, and keep the
     * library's duration.
     */
    private fun songItem(folderId: String, s: Song) =
        Item("$folderId|${s.id}", s.title, s.artist, s.album,
            artPath = "/art/${s.albumId}", streamPath = "/song/${s.id}", durationMs = s.durationMs)

    /**
     * Every live track has the id RADIO_ID. The duration converts from seconds, so 215 becomes
     * 215000 ms.
     */
    private fun radioItem(t: LiveTrack) =
        Item(RADIO_ID, t.title, t.performedBy, context.getString(R.string.radio_station),
            artPath = t.thumbUrl?.let { "/art?url=" + Uri.encode(it) },
            streamPath = "/radio/stream?track=" + Uri.encode(t.id), durationMs = 1000L * t.durationSec)

    /** Look a track back up by the id it was browsed or queued under. */
    fun resolveItem(id: String): Item? {
        // Example: "album/7|42" splits into the folder "album/7" and song key "42".
        val folderId = id.substringBeforeLast('|', "")  // ids carry encoded paths: last bar only
        return when {
            // The live station and ids without a bar have no single track to look up.
            id == RADIO_ID -> null
            folderId.isEmpty() -> null
            // Playlist children are found by position; a non-number key becomes -1 and so gives
            // null.
            folderId.startsWith(PLAYLIST_PREFIX) ->
                playlists.tracks(Uri.decode(folderId.removePrefix(PLAYLIST_PREFIX)))
                    .getOrNull(id.substringAfterLast('|').toIntOrNull() ?: -1)
            folderId == DOCS_ID || folderId.startsWith(DOCS_PREFIX) ->
                docItems(folderId).firstOrNull { it.id == id }
            folderId == DROPBOX_ID || folderId.startsWith(DROPBOX_PREFIX) ->
                dropboxItems(folderId).firstOrNull { it.id == id }
            else -> {
                // Anything else is a local-library id whose key must be a song number.
                val songId = id.substringAfterLast('|').toLongOrNull() ?: return null
                songsIn(folderId).find { it.id == songId }?.let { songItem(folderId, it) }
            }
        }
    }

    /** Queue a YouTube link, together with the rest of the YouTube history. */
    fun playYoutube(link: String, videoId: String) {
        // The requested item keeps the pasted link as its stream, while other history entries
        // stream from their canonical link.
        val requested = Item(YT_PREFIX + videoId, context.getString(R.string.yt_untitled), "YouTube", "",
            artPath = null, streamPath = "/yt?link=" + Uri.encode(link), durationMs = 0)

        // Everything pasted so far, the opened link among it; just that link when there is no history.
        val queue = YouTubeLinks.history(context).mapNotNull { e ->
            val id = e.optString("id").ifEmpty { null } ?: return@mapNotNull null
            // The history's own title replaces the placeholder when it is known. With an empty
            // history the queue is just the requested link.
            if (id == videoId) {
                requested.copy(title = e.optString("title").ifEmpty { requested.title })
            } else {
                Item(YT_PREFIX + id, e.optString("title").ifEmpty { context.getString(R.string.yt_untitled) },
                    "YouTube", "", artPath = null,
                    streamPath = "/yt?link=" + Uri.encode(YouTubeLinks.canonical(id)), durationMs = 0)
            }
        }.ifEmpty { listOf(requested) }
        // Starts at the requested video. If it is not in the history, playback starts at the first
        // entry.
        val start = queue.indexOfFirst { it.id == requested.id }.takeIf { it >= 0 } ?: 0

        synchronized(this) {
            this.queue.clear()
            this.queue.addAll(queue)
            // The local queue shadows the field, hence this.queue.
            index = start; radioTrack = null; positionMs = 0; playing = true; epoch++
            saveQueue(true)
        }
        recordRecent(requested)
        // Look the title up in the background and put it on the queued track.
        Io.run { YouTubeLinks.fetchTitle(link) }.onMain(context) { title, _ ->
            if (title.isNullOrEmpty()) return@onMain
            // The title is stored with the link, then put on the queued track if it is still
            // there. The match is by id, so the track gets it even after the queue has moved on.
            YouTubeLinks.remember(context, videoId, link, title)
            synchronized(this) {
                val at = this.queue.indexOfFirst { it.id == requested.id }
                if (at >= 0) this.queue[at] = this.queue[at].copy(title = title)
            }
        }
    }

    /** Recently played tracks - stations, the live radio and stream URLs don't count. */
    private fun recentTracks(): List<Item> = recent().mapIndexed { i, t -> t.copy(id = "$RECENT_ID|$i") }
        .filterIndexed { i, _ ->
            val t = recent()[i]
            // Ids are numbered by position in the full recent list before filtering, so they match
            // the "recent|i" ids browse shows. Example: recents [station, song, song] keep
            // recent|1 and recent|2. Stations, ids starting with "radio" and relayed streams are
            // left out.
            !t.id.startsWith(STATION_PREFIX) && !t.id.startsWith(RADIO_FOLDER_ID) && !t.streamPath.startsWith("/relay")
        }

    fun play(id: String) {
        // The special ids are checked before the folder split, because they either have no bar or
        // a bar that is not a folder separator. Unknown or vanished items throw,
        // IllegalArgumentException for bad ids and IllegalStateException for empty sources, and
        // the caller gets the exception. Each successful branch bumps the epoch so the car player
        // starts over.
        if (id.startsWith("$NOW_PLAYING_ID|")) {
            // Keeps the queue and restarts the chosen position from zero; recents are not touched.
            val at = id.substringAfter('|').toIntOrNull() ?: throw IllegalArgumentException("Unknown item $id")
            synchronized(this) {
                if (at !in queue.indices) throw IllegalStateException(context.getString(R.string.nothing_queued))
                index = at; positionMs = 0; playing = true; epoch++
                saveQueue(true)
            }
            return
        }
        if (id == RECENT_RANDOM_ID) {
            // Takes every playable recent, shuffled, and the queue starts at its first entry.
            val items = recentTracks().shuffled()
            if (items.isEmpty()) throw IllegalStateException(context.getString(R.string.nothing_recent))
            synchronized(this) {
                queue.clear()
                queue.addAll(items)
                index = 0; radioTrack = null; positionMs = 0; playing = true; epoch++
                saveQueue(true)
            }
            return
        }
        if (id.startsWith(YT_PREFIX)) {
            // Anything after a bar is ignored. The link is remembered with an empty title before
            // the queue is built, so playYoutube finds it in the history.
            val videoId = id.removePrefix(YT_PREFIX).substringBefore('|')
            val link = YouTubeLinks.canonical(videoId)
            YouTubeLinks.remember(context, videoId, link, "")
            playYoutube(link, videoId)
            return
        }
        if (id.startsWith(STATION_PREFIX)) {
            // The station is looked up by its position in the stored list, played through the
            // relay and recorded in recents, which recentTracks later leaves out of random play.
            val (name, url) = stations().getOrNull(id.removePrefix(STATION_PREFIX).toIntOrNull() ?: -1)
                ?: throw IllegalArgumentException("Unknown station")
            val item = Item(id, name, context.getString(R.string.radio_folder), "", artPath = null,
                streamPath = "/relay?url=" + Uri.encode(url), durationMs = 0)
            synchronized(this) {
                queue.clear()
                queue.add(item)
                index = 0; radioTrack = null; positionMs = 0; playing = true; epoch++
                saveQueue(true)
            }
            recordRecent(item)
            return
        }
        if (id == RADIO_ID) {
            // The station is asked on the calling thread. The queue holds the one live track, and
            // it is not added to recents.
            val track = RadioStation.nowPlaying() ?: throw IllegalStateException("The station is off air")
            synchronized(this) {
                queue.clear()
                queue.add(radioItem(track))
                // Starts at the station's current position. The check clock is stamped below so
                // the first reports do not ask again at once.
                index = 0; radioTrack = track; positionMs = track.positionMs; playing = true; epoch++
                lastStationCheck = SystemClock.elapsedRealtime()
                saveQueue(true)
            }
            return
        }
        val folderId = id.substringBeforeLast('|', "")
        // Not docs, Dropbox, a playlist or recents, so the id is a local-library song: the whole
        // folder is queued and playback starts at the chosen song.
        if (folderId != DOCS_ID && !folderId.startsWith(DOCS_PREFIX) &&
            folderId != DROPBOX_ID && !folderId.startsWith(DROPBOX_PREFIX) &&
            !folderId.startsWith(PLAYLIST_PREFIX) && folderId != RECENT_ID) {
            val songId = id.substringAfterLast('|').toLongOrNull()
                ?: throw IllegalArgumentException("Unknown item $id")
            val songs = songsIn(folderId)
            val at = songs.indexOfFirst { it.id == songId }
            if (at < 0) throw IllegalArgumentException("Unknown song $id")
            synchronized(this) {
                queue.clear()
                queue.addAll(songs.map { songItem(folderId, it) })
                index = at; radioTrack = null; positionMs = 0; playing = true; epoch++
                saveQueue(true)
            }
            recordRecent(songItem(folderId, songs[at]))
            return
        }
        // From recents: if the clicked item is a playable recent, all playable recents are queued
        // in order. Otherwise, as for a station, the queue is that one item under its recent id.
        val items = when {
            // From the recent folder: the playable recents if the item is among them, else just the one.
            folderId == RECENT_ID -> recentTracks().takeIf { list -> list.any { it.id == id } }
                ?: recent().mapIndexed { i, t -> t.copy(id = "$folderId|$i") }.filter { it.id == id }
            folderId.startsWith(PLAYLIST_PREFIX) ->
                playlists.tracks(Uri.decode(folderId.removePrefix(PLAYLIST_PREFIX)))
                    .mapIndexed { i, t -> t.copy(id = "$folderId|$i") }
            // startsWith(DOCS_ID) covers both the docs root and its subfolders; whatever remains
            // is taken as Dropbox.
            folderId.startsWith(DOCS_ID) -> docItems(folderId)
            else -> dropboxItems(folderId)
        }
        val at = items.indexOfFirst { it.id == id }
        // A file that disappeared between browsing and playing throws here, before the queue
        // changes.
        if (at < 0) throw IllegalArgumentException("Unknown file $id")
        synchronized(this) {
            queue.clear()
            queue.addAll(items)
            index = at; radioTrack = null; positionMs = 0; playing = true; epoch++
            saveQueue(true)
        }
        recordRecent(items[at])
    }

    /**
     * Uses the same monitor as the synchronized(this) blocks. resume needs a current item. Neither
     * pause nor resume bumps the epoch, so the car's position reports keep being accepted.
     */
    @Synchronized
    fun pause() { playing = false }

    @Synchronized
    fun isPlaying(): Boolean = playing

    @Synchronized
    fun resume() { if (index >= 0) playing = true }

    @Synchronized
    fun seek(ms: Long) {
        // Negative positions become 0, and the epoch bump drops reports made before the seek.
        if (index >= 0) {
            positionMs = ms.coerceAtLeast(0L)
            epoch++
        }
    }

    @Synchronized
    fun next() {
        // Shuffle wins over queue order. At the end, repeat all wraps to the first track;
        // otherwise nothing happens, and REPEAT_ONE does not hold back a manual skip. Example:
        // with three tracks at index 2, no shuffle and repeat none, next does nothing.
        if (radioTrack != null || index < 0) return
        if (shuffle && queue.size > 1) {
            index = randomOther(); positionMs = 0; playing = true; epoch++
        } else if (index + 1 < queue.size) {
            index++; positionMs = 0; playing = true; epoch++
        } else if (repeat == REPEAT_ALL && queue.isNotEmpty()) {
            index = 0; positionMs = 0; playing = true; epoch++
        }
    }

    /** Back a track near the start of one, otherwise back to its start. */
    @Synchronized
    fun previous() {
        if (radioTrack != null || index < 0) return
        // Uses the last reported position, not the extrapolated one. Example: 2.5 s into track 4
        // goes to track 3, 10 s in restarts track 4, and on the first track it always restarts.
        // The playing flag is left as it was.
        if (positionMs <= 3000 && index != 0) {
            index--; positionMs = 0; epoch++
        } else {
            positionMs = 0; epoch++
        }
    }

    /** What the car's player says: position, play state, and a fix if the car has one. */
    fun report(positionMs: Long, playing: Boolean, ended: Boolean, epoch: Int = -1,
               carFix: JSONObject? = null, durationMs: Long = 0L) {
        // A car fix is taken before any check, even without a queue or with a stale epoch, and is
        // handed to NavEngine on the main thread. A missing speed reads as NaN and is passed on.
        if (carFix != null && carFix.has("lat")) {
            lastCarFix = LatLng(carFix.optDouble("lat"), carFix.optDouble("lon"))
            lastCarFixAt = SystemClock.elapsedRealtime()
            main.post {
                nav.injectLocation(carFix.optDouble("lat"), carFix.optDouble("lon"),
                    carFix.optDouble("speedKmh").toFloat(),
                    if (carFix.has("bearing")) carFix.optDouble("bearing").toFloat() else null)
            }
        }
        var checkStation = false
        synchronized(this) {
            if (index < 0) return
            // An epoch of -1 marks an unversioned report, which is always accepted.
            if (epoch >= 0 && epoch != this.epoch) return
            // A duration is remembered for the current item even from an ended report.
            if (durationMs > 0) {
                queue.getOrNull(index)?.let {
                    knownDurationFor = it.id
                    knownDurationMs = durationMs
                }
            }
            // An ended report does not overwrite the position; advanceQueue or the station decides
            // what comes next.
            if (!ended) {
                this.positionMs = positionMs
                lastReportedAt = SystemClock.elapsedRealtime()
                this.playing = playing
                saveQueue()
            }
            // On the live station, an ended track or more than 20 s since the last check starts
            // one lookup, and a lookup already running swallows the ended event. Other queues
            // advance on ended.
            if (radioTrack != null && !checkingStation &&
                (ended || SystemClock.elapsedRealtime() - lastStationCheck > STATION_CHECK_MS)) {
                checkingStation = true
                checkStation = true
            } else if (ended) {
                advanceQueue()
            }
        }
        // followStation is started after the lock is released.
        if (checkStation) followStation()
    }

    /** The current track ended. Call with the lock held. */
    private fun advanceQueue() {
        // The order is repeat one (restart the same track), then shuffle, then the next track,
        // then wrapping for repeat all. Otherwise playback stops at position 0 with the index
        // kept, so resume replays the last track. The advancing branches leave playing unchanged.
        if (repeat == REPEAT_ONE) {
            positionMs = 0; epoch++
        } else if (shuffle && queue.size > 1) {
            index = randomOther(); positionMs = 0; epoch++
        } else if (index + 1 < queue.size) {
            index++; positionMs = 0; epoch++
        } else if (repeat == REPEAT_ALL && queue.isNotEmpty()) {
            index = 0; positionMs = 0; epoch++
        } else {
            playing = false; positionMs = 0
        }
    }

    /** Ask the station what it plays now and follow it: a new track, or a
     *  position that has drifted too far. Asks again later when off air or at a track's end. */
    private fun followStation() {
        // Stamped before the request, so the next report waits the full 20 s even while this
        // lookup is running.
        lastStationCheck = SystemClock.elapsedRealtime()
        Io.run { RadioStation.nowPlaying() }.onMain(context) { track, _ ->
            synchronized(this) {
                checkingStation = false
                // If radio mode ended while the lookup ran, the answer is dropped.
                val current = radioTrack ?: return@onMain
                when {
                    // Off air or failed: try again in five seconds. The retry checks that radio is
                    // still on and no lookup is running, so only one chain of checks exists.
                    track == null -> main.postDelayed({
                        synchronized(this) {
                            if (radioTrack == null || checkingStation) return@postDelayed
                            checkingStation = true
                        }
                        followStation()
                    }, RETRY_MS)
                    // The track is within two seconds of its end, for example past 178000 ms of a
                    // 180-second track. Look again in 2.5 s to catch the next track instead of
                    // resyncing this one.
                    track.durationSec > 0 && track.positionMs >= track.durationSec * 1000L - 2000 ->
                        main.postDelayed({
                            synchronized(this) {
                                if (radioTrack == null || checkingStation) return@postDelayed
                                checkingStation = true
                            }
                            followStation()
                        }, 2500L)
                    // A new track replaces the queue and starts at the station's position, playing
                    // even if it was paused before.
                    track.id != current.id -> {
                        queue.clear()
                        queue.add(radioItem(track))
                        index = 0
                        radioTrack = track
                        positionMs = track.positionMs
                        playing = true
                        epoch++
                    }
                    // Same track: resync only while playing and more than six seconds out, for
                    // example local 100000 against station 107500. A paused player is left alone.
                    playing && Math.abs(positionMs - track.positionMs) > DRIFT_MS -> {
                        positionMs = track.positionMs
                        epoch++
                    }
                }
            }
        }
    }

    /** Run [block] on the main thread and wait for its result. */
    private fun <T> onMainSync(timeoutMs: Long = 5000L, block: () -> T): T {
        // On the main thread the block runs directly, since posting and then waiting would block
        // the looper that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val latch = CountDownLatch(1)
        var result: T? = null
        var error: Throwable? = null
        main.post {
            try {
                result = block()
            } catch (e: Throwable) {
                error = e
            } finally {
                latch.countDown()
            }
        }
        // After the timeout the caller gets an exception, but the posted block may still run
        // later. An exception thrown by the block is rethrown on the calling thread. The latch's
        // countDown and await make the result written on the main thread visible here.
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) throw IllegalStateException("Main thread busy")
        error?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun search(query: String): JSONArray {
        // Only the location is read on the main thread. The place search itself runs on the
        // calling thread, near that location when there is one.
        val near = onMainSync { nav.location }
        val out = JSONArray()
        for (p in Places.search(query, near)) {
            out.put(JSONObject().put("name", p.name).put("address", p.address)
                .put("lat", p.location.lat).put("lon", p.location.lon))
        }
        return out
    }

    /** Plan a route to a place without starting it; waits up to 30 s for the answer. */
    fun preview(name: String, lat: Double, lon: Double): JSONObject {
        // The route request is posted to the main thread and its callback releases the latch.
        // After 30 s without an answer, found is still null and the error falls back to the
        // no-route text.
        val latch = CountDownLatch(1)
        var found: Route? = null
        var problem: String? = null
        main.post {
            nav.previewRoute(Place(name, "", LatLng(lat, lon))) { route, error ->
                found = route
                problem = error
                latch.countDown()
            }
        }
        latch.await(30L, TimeUnit.SECONDS)
        val r = found
        return if (r == null) {
            JSONObject().put("ok", false).put("error", problem ?: context.getString(R.string.no_route))
        } else {
            JSONObject().put("ok", true).put("distanceM", r.distanceM).put("durationS", r.durationS)
                .put("summary", Instructions.distanceText(r.distanceM) + " · " +
                    Instructions.durationText(r.durationS))
        }
    }

    /**
     * Each navigation command runs on the main thread and waits up to five seconds, so the caller
     * sees its exceptions.
     */
    fun startNavigation() { onMainSync { nav.startNavigation() } }

    fun stopNavigation() { onMainSync { nav.stopNavigation() } }

    fun reroute() { onMainSync { nav.rerouteNow() } }

    fun clearPreview() { onMainSync { nav.clearPreview() } }

    fun routeJson(): JSONObject = onMainSync {
        // Points go out as [lat, lon] pairs together with routeVersion, read in the same
        // main-thread pass, so the two match.
        val points = JSONArray()
        nav.route?.points?.forEach { points.put(JSONArray().put(it.lat).put(it.lon)) }
        JSONObject().put("version", routeVersion).put("points", points)
    }

    fun musicJson(): JSONObject = synchronized(this) {
        // Built under the lock so every field describes the same moment.
        val item = queue.getOrNull(index)
        // hasNext is never set on the live station. Otherwise it needs a following track, or
        // repeat all or shuffle with at least two items: the last of three with shuffle gives
        // true, and a single track with repeat all gives false. The radio flag also covers relayed
        // stations.
        JSONObject().put("epoch", epoch).put("playing", playing).put("positionMs", positionMs)
            .put("positionNowMs", positionNowMs())
            .put("hasPrev", radioTrack == null && index > 0)
            .put("hasNext", radioTrack == null && index >= 0 &&
                (index + 1 < queue.size || (repeat == REPEAT_ALL || shuffle) && queue.size > 1))
            .put("repeat", repeat).put("shuffle", shuffle).put("even", evenVolume)
            .put("radio", radioTrack != null || item?.streamPath?.startsWith("/relay") == true)
            .put("muted", muted).put("ducked", ducked).put("buffering", bufferingNow())
            .put("output", output).put("volume", volume)
            .put("item", item?.let {
                // The item's own duration, else one the car reported for this id, else 0.
                JSONObject().put("id", it.id).put("title", it.title).put("artist", it.artist)
                    .put("album", it.album).put("art", it.artPath ?: "").put("stream", it.streamPath)
                    .put("durationMs", it.durationMs.takeIf { d -> d > 0 }
                        ?: if (knownDurationFor == it.id) knownDurationMs else 0L)
            })
    }

    fun isObdConnected(): Boolean {
        val o = obd ?: return false
        // Needs a configured adapter target, at least one reading, and the last one under 30 s
        // old. isObdLive uses the same test with six seconds, so the pane outlives short gaps that
        // already mark the adapter as not live.
        return ObdLink.target(context).isNotEmpty() && o.readingsAt > 0 &&
            SystemClock.elapsedRealtime() - o.readingsAt < OBD_GRACE_MS
    }

    fun isObdLive(): Boolean {
        val o = obd ?: return false
        return ObdLink.target(context).isNotEmpty() && o.readingsAt > 0 &&
            SystemClock.elapsedRealtime() - o.readingsAt < 6000
    }

    /** The OBD screen goes away after a grace period without readings, back to
     *  the layout shown before it. */
    fun checkObdGone() {
        // Example: readings stop at t=0. The link counts as connected until 30 s, the countdown
        // starts at the next call after that, and the pane leaves about 60 s after the last
        // reading, returning to the layout shown before it.
        if (layout == LAYOUT_OBD && !isObdConnected()) {
            val now = SystemClock.elapsedRealtime()
            if (obdGoneSince == 0L) obdGoneSince = now
            if (now - obdGoneSince > OBD_GRACE_MS) {
                obdGoneSince = 0L
                layout = layoutBeforeObd.takeIf { it != LAYOUT_OBD && it != LAYOUT_MIRROR } ?: LAYOUT_BOTH
            }
            return
        }
        // Any other layout, or a working adapter, stops the countdown.
        obdGoneSince = 0L
    }

    /**
     * While DriveRecorder.manual is set this reports false. Otherwise navigation follows the
     * recNav setting, and a connected car without navigation follows the recCar setting.
     */
    fun isTripRecording(): Boolean =
        if (DriveRecorder.manual) false
        else if (nav.navigating) TripLog.records(context, "recNav")
        else if (isCarConnected()) TripLog.records(context, "recCar")
        else false

    /** The phone itself has moved faster than 10 km/h within the last five minutes. */
    private fun unitDriving(): Boolean {
        if (!TripLog.records(context, "recUnit")) return false
        val now = SystemClock.elapsedRealtime()
        if (nav.location != null && nav.speedKmh > 10f) unitMovingAt = now
        return unitMovingAt > 0 && now - unitMovingAt < 300000
    }

    /** The adapter's mileage reading, rounded, or 0 when there is none fresh. */
    fun mileageNow(): Int {
        val o = obd ?: return 0
        val m = o.mileage ?: return 0
        // Only a reading under five seconds old counts; for example, 12345.6 is returned as 12346.
        if (SystemClock.elapsedRealtime() - o.mileageAt > 5000) return 0
        return Math.round(m).toInt()
    }

    fun obdJson(): JSONObject {
        val o = obd
        // Stale or missing readings leave every tile without a value, but the tiles are still
        // listed. fresh implies o is non-null, which the !! below relies on.
        val fresh = o != null && SystemClock.elapsedRealtime() - o.readingsAt < 6000
        val values: Map<String, Double> = if (fresh) o!!.readings else emptyMap()
        val tiles = JSONArray()
        for (id in ObdLink.monitorIds(context)) {
            // Monitored ids without an ObdParams entry are skipped.
            val p = ObdParams.byId(id) ?: continue
            val t = JSONObject().put("id", p.id).put("name", p.name).put("unit", p.unit)
                .put("decimals", p.decimals)
            values[p.id]?.let { v ->
                t.put("value", v)
                if (p.id in ObdParams.MILEAGE_IDS) {
                    val c = ObdLink.mileageColour(context, Math.round(v).toInt())
                    // A colour of 0 means none, so no colour and no breach flag are set. Otherwise
                    // breached is true when the rounded reading is under the minimum.
                    if (c != 0) {
                        t.put("colour", c)
                        t.put("breached", Math.round(v).toInt() < ObdLink.minMileage(context))
                    }
                }
                val max = ObdLink.maxSpeed(context)
                // With a limit above 0, the speed tile is breached when the rounded speed exceeds
                // it. For example, with a limit of 120, a speed of 121.4 rounds to 121 and is
                // over.
                if (p.id == ObdParams.SPEED.id && max > 0) {
                    val over = Math.round(v).toInt() > max
                    t.put("breached", over)
                    t.put("colour", if (over) ObdLink.speedBadColour(context) else ObdLink.speedOkColour(context))
                }
            }
            tiles.put(t)
        }
        return JSONObject().put("adapter", ObdLink.target(context).isNotEmpty())
            .put("status", o?.status ?: "")
            .put("label", ObdLink.label(context)).put("live", o != null && fresh)
            .put("beep", ObdLink.beep(context)).put("tiles", tiles)
    }

    /** Everything the glass shows, in one object. */
    fun stateJson(): JSONObject {
        // The music part is taken under the lock before the navigation pass, so the two are
        // gathered at slightly different moments.
        val music = musicJson()
        // All navigation fields come from one main-thread pass, keeping them consistent.
        // updateAnnouncement runs here so its state changes stay on that thread.
        val navJson = onMainSync {
            val j = JSONObject()
            val loc = nav.location
            j.put("hasLocation", loc != null)
            if (loc != null) j.put("lat", loc.lat).put("lon", loc.lon)
            nav.bearing?.let { j.put("bearing", it.toDouble()) }
            j.put("speedKmh", nav.speedKmh.toDouble()).put("night", isNight())
            j.put("navigating", nav.navigating).put("rerouting", nav.rerouting).put("arrived", nav.arrived)
            j.put("rerouteSeq", nav.rerouteSeq).put("rerouteResult", nav.rerouteResult)
            j.put("routeVersion", routeVersion).put("hasRoute", nav.route != null)
            nav.destination?.let { d ->
                j.put("destination", JSONObject().put("name", d.name).put("lat", d.location.lat)
                    .put("lon", d.location.lon))
            }
            nav.route?.let { r -> j.put("routeDistanceM", r.distanceM).put("routeDurationS", r.durationS) }
            updateAnnouncement()
            j.put("voice", voice)
            if (voice) announcement?.let { j.put("announce", it) }
            if (nav.navigating) {
                nav.nextStep?.let { s ->
                    j.put("step", JSONObject().put("type", s.type).put("modifier", s.modifier ?: "")
                        .put("exit", s.exit).put("drivingSide", s.drivingSide).put("road", s.road)
                        .put("cue", Instructions.cue(s)).put("distanceM", nav.distanceToStepM))
                }
                // The arrival time is wall-clock now plus the remaining seconds; 600 s remaining
                // gives now plus 600000 ms.
                j.put("remainingM", nav.remainingDistanceM).put("remainingS", nav.remainingTimeS)
                    .put("etaMillis", System.currentTimeMillis() + (nav.remainingTimeS * 1000).toLong())
            }
            j
        }
        val tileJson = JSONArray()
        for ((title, id) in tiles()) tileJson.put(JSONObject().put("title", title).put("id", id))
        val phone = JSONObject().put("battery", PhoneStatus.battery(context))
            .put("charging", PhoneStatus.charging(context))
            .put("signal", PhoneStatus.signalLevel)
            .put("network", PhoneStatus.network(context))
            .put("wifiLevel", PhoneStatus.wifiLevel(context)).put("now", System.currentTimeMillis())
            .put("tz", TimeZone.getDefault().id)
        // Trip figures are added to the navigation object after the main-thread pass. The duration
        // is wall-clock seconds since the trip started.
        trips.currentTrip()?.let { t ->
            navJson.put("tripDistanceM", t.distanceM)
                .put("tripDurationS", (System.currentTimeMillis() - t.startAt) / 1000.0)
        }
        val notice = JSONObject().put("call", callState)
        NotificationWatcher.current(context)?.let { notice.put("message", it) }
        // The next alarm clock's trigger time, or 0 when there is none or the lookup fails.
        val alarm = try {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextAlarmClock?.triggerTime ?: 0L
        } catch (_: Exception) { 0L }
        // Building the state has side effects: engineJson may switch the engine sound off and
        // phoneSoundJson may refresh its cached lookup. How often the glass polls therefore sets
        // how quickly those react.
        return JSONObject().put("music", music).put("nav", navJson).put("layout", layout)
            .put("tiles", tileJson).put("phone", phone).put("notice", notice).put("light", lightMode)
            .put("t", System.currentTimeMillis())
            .put("phoneAudio", phoneAudio?.isRunning == true)
            .put("mirror", mirror?.isRunning == true)
            .put("mirrorTouch", MirrorTouch.instance != null).put("phoneSound", phoneSoundJson())
            .put("mileage", mileageNow()).put("steadyMileage", ObdLink.steadyMileage(context))
            .put("alarm", alarm)
            .put("mileageColour", ObdLink.mileageColour(context, mileageNow()))
            .put("mileageVisibility", ObdLink.mileageVisibility(context))
            .put("mileageSize", ObdLink.mileageSize(context))
            .put("minMileage", ObdLink.minMileage(context)).put("obd", obdJson())
            .put("photos", PhotoSource.stateJson(context)).put("cycleInterval", cycleSeconds)
            .put("engine", engineJson())
    }

    /** The live station's file URL, only for the track that is playing now. */
    @Synchronized
    fun radioStreamUrl(trackId: String?): String? =
        radioTrack?.takeIf { it.id == trackId }?.fileUrl

    /** One playable track, as queued, browsed or remembered in recents. */
    data class Item(
        val id: String,
        val title: String,
        val artist: String,
        val album: String,
        val artPath: String?,   // path on this server, car-reachable
        val streamPath: String, // ditto
        val durationMs: Long,
    )
}
