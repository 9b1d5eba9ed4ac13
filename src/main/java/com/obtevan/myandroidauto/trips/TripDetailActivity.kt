/*
 * Shows one trip loaded from TripLog by its id extra. The map shows its route, parts and end
 * point. It also shows the date and facts, and lets the user edit a note and tag that are saved
 * back through log.update. Share, delete and drive-again (which opens NavActivity at the last
 * point) run as separate actions. The replay works in stages: setUpReplay wires the controls and
 * precomputes running distances, startReplay resets the state and posts replayTick, and each tick
 * advances replaySeconds by elapsed real time times replaySpeed, then calls showReplay to place an
 * interpolated marker. When a drive ends, playNext reopens this activity for the next later trip
 * with autoplay and speed extras, then finishes this one.
 */
package com.obtevan.myandroidauto.trips

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.obtevan.myandroidauto.NavActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.nav.Geo
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.TileMapView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One recorded trip: its route on the map, its facts, a note and tag
 * to edit, a replay, and actions to share it, delete it or drive to its
 * end point again.
 */
class TripDetailActivity : Activity() {

    /**
     * Set in onCreate before anything else runs; playNext and the save, tag and delete actions all
     * read and write through it.
     */
    private lateinit var log: TripLog
    private var trip: Trip? = null

    // The replay of the drive on the map.
    private var replayTrip: Trip? = null
    private var replayMap: TileMapView? = null
    private var replaying = false
    private var replayPaused = false
    /**
     * Takes only the values 10, 30 or 100 through the speed button, but starts from EXTRA_SPEED,
     * which defaults to 100.
     */
    private var replaySpeed = 100          // times real time
    /**
     * Measured in drive time, not wall time, so at 100× one real second moves it by 100.
     */
    private var replaySeconds = 0.0        // position within the drive
    /**
     * Must be reset just before any tick is posted after a pause, or the paused wall time would be
     * counted as drive progress.
     */
    private var lastTickAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * cumulativeM[i] is the metres from the first point to point i, with cumulativeM[0] = 0; it
     * stays empty until setUpReplay fills it.
     */
    private var cumulativeM = DoubleArray(0)

    /**
     * Assigned in setUpReplay, which onCreate calls before anything can reach startReplay or
     * showReplay.
     */
    private lateinit var replayRow: View
    private lateinit var replayPlay: ImageButton
    private lateinit var replaySeek: SeekBar
    private lateinit var replayTime: TextView
    private lateinit var replaySpeedButton: Button

    /**
     * Each run adds wall time since the last run, scaled by speed. At 100× a 40 ms gap moves the
     * drive on about 4 s. Pausing simply stops rescheduling, so the chain lapses.
     */
    private val replayTick = object : Runnable {
        override fun run() {
            val t = replayTrip ?: return
            if (!replaying || replayPaused) return
            val now = SystemClock.elapsedRealtime()
            replaySeconds += (now - lastTickAt) / 1000.0 * replaySpeed
            lastTickAt = now
            // Clamping at the end makes showReplay draw the final point with the seek bar full,
            // and leaves the play button ready to restart from zero.
            if (replaySeconds >= t.durationS) {
                replaySeconds = t.durationS
                replayPaused = true
                replayPlay.setImageResource(R.drawable.ic_play)
                showReplay()
                playNext(t)
                return
            }
            showReplay()
            if (!replayPaused) handler.postDelayed(this, 40)
        }
    }

    override fun onDestroy() {
        // Stops the tick chain so no replay frame runs after the activity is gone.
        handler.removeCallbacks(replayTick)
        super.onDestroy()
    }

    /** Wires up the replay controls. */
    private fun setUpReplay(t: Trip, map: TileMapView) {
        replayRow = findViewById(R.id.replayRow)
        replayPlay = findViewById(R.id.replayPlay)
        replaySeek = findViewById(R.id.replaySeek)
        replayTime = findViewById(R.id.replayTime)
        replaySpeedButton = findViewById(R.id.replaySpeed)
        // Reading the speed from the extra lets an autoplayed next drive keep the speed chosen on
        // the previous one.
        replaySpeed = intent.getIntExtra(EXTRA_SPEED, 100)
        replaySpeedButton.text = "${replaySpeed}×"

        // Nothing to replay on a drive with fewer than two points.
        findViewById<View>(R.id.replay).visibility =
            if (t.points.size >= 2) View.VISIBLE else View.GONE

        // Running distances, so that the slider can follow a drive that
        // recorded no times by how far along the route it is.
        cumulativeM = DoubleArray(t.points.size)
        // Example: three points 100 m apart give [0, 100, 200].
        for (i in 1 until t.points.size)
            cumulativeM[i] = cumulativeM[i - 1] + Geo.distanceM(t.points[i - 1], t.points[i])

        // Before startReplay has set replayTrip, a tick posted from here returns at once.
        replayPlay.setOnClickListener {
            replayPaused = !replayPaused
            replayPlay.setImageResource(
                if (replayPaused) R.drawable.ic_play else R.drawable.ic_pause)
            if (!replayPaused) {
                // Play at the end replays the drive from its start, which also cancels the jump.
                if (replaySeconds >= t.durationS) replaySeconds = 0.0
                lastTickAt = SystemClock.elapsedRealtime()
                handler.post(replayTick)
            }
        }
        replaySpeedButton.setOnClickListener {
            // Cycles 10 → 30 → 100 → 10; any other value, such as an unusual extra, goes to 10.
            replaySpeed = when (replaySpeed) { 10 -> 30; 30 -> 100; else -> 10 }
            replaySpeedButton.text = "${replaySpeed}×"
        }
        replaySeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                if (!fromUser) return
                // Maps the slider onto drive time. For example, with max 1000 and a 600 s drive,
                // progress 250 gives 150 s.
                replaySeconds = t.durationS * p / sb.max
                showReplay()
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
    }

    private fun startReplay(t: Trip, map: TileMapView) {
        // Matches the replay button being hidden for drives with fewer than two points.
        if (t.points.size < 2) return
        replayTrip = t
        replayMap = map
        replaying = true
        replayPaused = false
        replaySeconds = 0.0
        replayPlay.setImageResource(R.drawable.ic_pause)
        replayRow.visibility = View.VISIBLE
        map.renderer.setZoom(16)
        lastTickAt = SystemClock.elapsedRealtime()
        // Clearing pending ticks first keeps a restart from running two tick chains at once.
        handler.removeCallbacks(replayTick)
        handler.post(replayTick)
    }

    /**
     * After a short pause, opens the next drive in the log by start time
     * and plays it, if the replay is still stopped by then.
     */
    private fun playNext(current: Trip) {
        // Picks the earliest trip that started strictly later and has at least two points; if
        // there is none, the replay just stays stopped at the end.
        val next = log.all()
            .filter { it.startAt > current.startAt && it.points.size >= 2 }
            .minByOrNull { it.startAt } ?: return
        handler.postDelayed({
            // Skipped if the user pressed play again within the 1.5 s, or the activity is already
            // closing.
            if (isFinishing || !replayPaused) return@postDelayed
            startActivity(Intent(this, TripDetailActivity::class.java)
                .putExtra("id", next.id)
                .putExtra(EXTRA_AUTOPLAY, true)
                .putExtra(EXTRA_SPEED, replaySpeed))
            finish()
        }, 1500L)
    }

    private fun showReplay() {
        val t = replayTrip ?: return
        val map = replayMap ?: return
        // A zero-length drive counts as fully played.
        val progress = if (t.durationS > 0) (replaySeconds / t.durationS).coerceIn(0.0, 1.0) else 1.0

        // Where the drive has got to: by recorded time when there is one,
        // and by distance along the route when there is not.
        val shown: Int
        val fraction: Double
        // The times are compared with milliseconds since the drive's start. The search finds the
        // first index from 1 whose time is at or past ms, capped at the last index. For example,
        // times [0, 5000, 12000] at ms 8000 give i = 2 and a fraction of 3000/7000 ≈ 0.43.
        if (t.hasTimes) {
            val ms = (replaySeconds * 1000).toLong()
            var i = 1
            while (i < t.times.size - 1 && t.times[i] < ms) i++
            shown = i
            val span = (t.times[i] - t.times[i - 1]).toLong()
            fraction = if (span > 0) ((ms - t.times[i - 1]) / span.toDouble()).coerceIn(0.0, 1.0) else 1.0
        } else {
            // Example: cumulativeM [0, 100, 200] at progress 0.75 gives target 150, so i = 2 and
            // the fraction is 0.5.
            val target = cumulativeM.last() * progress
            var i = 1
            while (i < cumulativeM.size - 1 && cumulativeM[i] < target) i++
            shown = i
            val segLen = cumulativeM[i] - cumulativeM[i - 1]
            fraction = if (segLen > 0) ((target - cumulativeM[i - 1]) / segLen).coerceIn(0.0, 1.0) else 1.0
        }
        // shown always lies between 1 and the last index, so both segment ends exist; the position
        // is a straight lat/lon blend between them.
        val a = t.points[shown - 1]
        val b = t.points[shown]
        val here = LatLng(a.lat + (b.lat - a.lat) * fraction, a.lon + (b.lon - a.lon) * fraction)

        // Only the part already driven is drawn as the route.
        val done = t.points.subList(0, shown) + here
        val r = map.renderer
        r.setRoute(done)
        r.setLocation(here)
        // A zero-length segment has no direction, so the marker keeps its previous bearing instead
        // of snapping.
        r.setBearing(if (cumulativeM[shown] - cumulativeM[shown - 1] > 0) Geo.bearing(a, b).toFloat() else r.bearing)
        r.setCenter(here)
        map.invalidate()

        // Setting the progress from code reaches the listener with fromUser false, so it does not
        // feed back into replaySeconds.
        replaySeek.progress = (replaySeek.max * progress).toInt()
        replayTime.text = Instructions.durationText(replaySeconds)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_detail)

        log = TripLog(applicationContext)
        // A missing extra reads as −1; if no trip is found, the activity closes without showing
        // anything.
        val t = log.get(intent.getLongExtra("id", -1)) ?: run {
            finish(); return
        }
        trip = t
        findViewById<View>(R.id.back).setOnClickListener { finish() }

        val map = findViewById<TileMapView>(R.id.map)
        map.renderer.setRoute(t.points)
        map.renderer.setRouteParts(t.parts)
        map.renderer.setDestination(t.points.lastOrNull())
        map.renderer.setLocation(null)
        // Posted so the fit runs after the view has been laid out.
        map.post {
            map.renderer.fit(t.points)
            map.invalidate()
        }

        val locale = Locale.getDefault()
        val day = SimpleDateFormat("EEEE d MMMM yyyy, HH:mm", locale).format(Date(t.startAt))
        findViewById<TextView>(R.id.title).text = day
        val from = t.startName.ifEmpty { getString(R.string.trip_unknown_place) }
        // Uses the destination, then the end name, then the unknown-place text.
        val to = t.destination.ifEmpty { t.endName }.ifEmpty { getString(R.string.trip_unknown_place) }
        findViewById<TextView>(R.id.facts).text = getString(
            R.string.trip_facts, from, to,
            Instructions.distanceText(t.distanceM),
            Instructions.durationText(t.durationS),
            SimpleDateFormat("HH:mm", locale).format(Date(t.endAt)))

        val note = findViewById<EditText>(R.id.note)
        val tag = findViewById<EditText>(R.id.tag)
        note.setText(t.note)
        tag.setText(t.tag)

        findViewById<View>(R.id.save).setOnClickListener {
            t.note = note.text.toString().trim()
            // Strips surrounding spaces and one leading '#', so "#work" is stored as "work".
            t.tag = tag.text.toString().trim().removePrefix("#")
            log.update(t)
            finish()
        }
        findViewById<View>(R.id.pickTag).setOnClickListener {
            val known = log.tags()
            if (known.isEmpty()) return@setOnClickListener
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setItems(known.toTypedArray()) { _, i -> tag.setText(known[i]) }
                .show()
        }

        // Drive to the same end point again.
        val end = t.points.lastOrNull()
        findViewById<View>(R.id.driveAgain).visibility =
            if (end != null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.driveAgain).setOnClickListener {
            if (end == null) return@setOnClickListener
            // The label passed to navigation is the same one shown in the facts.
            startActivity(Intent(this, NavActivity::class.java)
                .putExtra("name", to)
                .putExtra("lat", end.lat)
                .putExtra("lon", end.lon))
            finish()
        }

        // Must run before the replay button and autoplay can call startReplay, which uses the
        // views assigned here.
        setUpReplay(t, map)

        findViewById<View>(R.id.share).setOnClickListener {
            val summary = getString(R.string.trip_share_text, day, from, to,
                Instructions.distanceText(t.distanceM), Instructions.durationText(t.durationS))
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, summary),
                getString(R.string.carlog_share)))
        }

        findViewById<View>(R.id.replay).setOnClickListener { startReplay(t, map) }

        // Arriving from the end of another drive: start itself, at the
        // speed already in use.
        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
            // Queued behind the earlier fit post, so the route is fitted first and then replaced
            // by the zoomed-in replay.
            map.post { startReplay(t, map) }

        findViewById<View>(R.id.delete).setOnClickListener {
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage(R.string.trip_delete_this)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    log.delete(t.id)
                    finish()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Extra keys for handing autoplay and speed to the next drive's activity; the trip id uses the
     * plain key "id".
     */
    private companion object {
        const val EXTRA_AUTOPLAY = "autoplay"
        const val EXTRA_SPEED = "speed"
    }
}
