/*
 * Drives the trips screens through Robolectric with native graphics. TripsActivity is checked for
 * its list, period filters, search and totals, and for choose mode with combine and delete. It is
 * also checked for export through the file provider, CSV import, the record button and the
 * settings dialog. TripDetailActivity is checked for its map, facts, tag, note, share, drive again
 * and delete. The replay's position must follow wall time multiplied by the chosen speed, and the
 * next trip must open when the replay ends. Each test starts with three saved trips: a holiday a
 * year ago, work two hours ago and a market trip an hour ago.
 */
package com.obtevan.myandroidauto.trips

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.obtevan.myandroidauto.NavActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.later
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.MapPainter
import com.obtevan.myandroidauto.nav.TileMapView
import com.obtevan.myandroidauto.waitFor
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.Stubs
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TripScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val log = TripLog(app)
    private val now = System.currentTimeMillis()
    private val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis

    /**
     * Three-point trips with times at 0 %, 40 % and 100 % of the drive. seconds defaults to 1000,
     * so a drive lasts 16 min 40 s.
     */
    private fun trip(id: Long, start: Long, km: Double, end: String, tag: String = "", seconds: Int = 1000) = Trip(id, start, start + seconds * 1000L,
        mutableListOf(LatLng(12.95, 77.585), LatLng(12.96, 77.585), LatLng(12.96, 77.595)), mutableListOf(0, seconds * 400, seconds * 1000),
        distanceM = km * 1000, startName = "Home", endName = end, tag = tag)

    @Before
    fun up() {
        Stubs.start()
        log.save(listOf(trip(1, lastYear, 40.0, "Mysuru", "holiday"), trip(2, now - 7_200_000, 5.0, "Office", "work"),
            trip(3, now - 3_600_000, 2.0, "Market")))
    }

    private fun open() = Robolectric.buildActivity(TripsActivity::class.java).setup().get().also { waitFor { true } }
    private fun TripsActivity.list() = findViewById<ListView>(R.id.list)
    /**
     * Builds each row through the adapter and reads its route text, so the checks see what the
     * list would show.
     */
    private fun TripsActivity.routes() = (0 until list().adapter.count).map {
        list().adapter.getView(it, null, list()).findViewById<TextView>(R.id.tripRoute).text.toString()
    }
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); later(0) }

    @Test
    fun theLogbookListsFiltersTotalsAndOpensATrip() {
        val a = open()
        // The rows run latest trip first.
        assertEquals(listOf("Home → Market", "Home → Office", "Home → Mysuru"), a.routes())
        // The totals for all periods are 40 + 5 + 2 = 47 km over three trips.
        assertTrue(a.findViewById<TextView>(R.id.totals).text.startsWith("3 trips, 47 km"))
        // The month filter drops last year's trip, leaving 5 + 2 = 7.0 km over two trips.
        click(a, R.id.periodMonth)
        assertEquals(listOf("Home → Market", "Home → Office"), a.routes())
        assertTrue(a.findViewById<TextView>(R.id.totals).text.startsWith("2 trips, 7.0 km"))
        click(a, R.id.periodAll)
        // Searching for the tag holiday leaves only the Mysuru trip.
        a.findViewById<EditText>(R.id.search).setText("holiday")
        assertEquals(listOf("Home → Mysuru"), a.routes())
        // Tapping a row opens TripDetailActivity with that trip's id in the extra named id.
        a.list().performItemClick(null, 0, 0)
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(TripDetailActivity::class.java.name to 1L, detail.component!!.className to detail.getLongExtra("id", 0))
    }

    @Test
    fun choosingCombiningDeletingClearingExportingImportingAndRecording() {
        val a = open()
        // A long press on row 0 enters choose mode with that row chosen.
        a.list().onItemLongClickListener.onItemLongClick(a.list(), null, 0, 0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chooseBar).visibility)
        click(a, R.id.chooseCombine)
        // With only one trip chosen, combine refuses with a toast.
        assertEquals(a.getString(R.string.trips_combine_few), ShadowToast.getTextOfLatestToast())
        a.list().performItemClick(null, 1, 0)
        a.list().performItemClick(null, 2, 0)
        a.list().performItemClick(null, 2, 0)                         // toggles back off
        assertEquals(a.getString(R.string.trips_chosen, 2), a.findViewById<TextView>(R.id.chosenCount).text)
        // Rows 0 and 1, Market and Office, are combined; the joined trip shows the Market end and
        // stays on top.
        click(a, R.id.chooseCombine); ok()
        assertEquals(listOf("Home → Market", "Home → Mysuru"), a.routes())
        // parts is 3 because the earlier trip, Office, has three points.
        assertEquals(listOf(3), log.all().first().parts)
        a.list().onItemLongClickListener.onItemLongClick(a.list(), null, 1, 0)
        // Back clears choose mode and hides the choose bar.
        a.onBackPressed()
        assertEquals(View.GONE, a.findViewById<View>(R.id.chooseBar).visibility)
        a.list().onItemLongClickListener.onItemLongClick(a.list(), null, 1, 0)
        // Row 1, Mysuru, is chosen and then deleted.
        click(a, R.id.chooseDelete); ok()
        assertEquals(listOf("Home → Market"), a.routes())

        // Export opens a chooser whose wrapped intent carries the CSV as a content URI from the
        // app's file provider.
        click(a, R.id.export)
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val csv = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.obtevan.myandroidauto.files", csv.authority)
        val text = app.contentResolver.openInputStream(csv)!!.use { String(it.readBytes()) }
        // The exported text is read before clearAll empties the log, and it is written back below
        // with a broken line added.
        click(a, R.id.clearAll); ok()
        assertEquals(0, a.list().adapter.count)
        val file = File(app.cacheDir, "picked.csv").apply { writeText(text + "broken,line\n") }
        click(a, R.id.importTrips)
        // Import goes through an activity result: the test answers the picker intent with a file
        // URI.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(a.getString(R.string.trips_imported, 1, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(1, a.list().adapter.count)
        click(a, R.id.importTrips)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(File(app.cacheDir, "missing.csv"))))
        // A file that does not exist ends in a dialog titled with the import-failed text.
        assertEquals(a.getString(R.string.trips_import_failed), shadowOf(dialog()).title)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With location granted, the record button starts DriveRecorder and switches to the stop
        // icon; a second tap stops the service.
        click(a, R.id.tripRecord)
        val recorder = Robolectric.buildService(DriveRecorder::class.java, shadowOf(app).nextStartedService).create()
        assertEquals(R.drawable.ic_record_stop, shadowOf(a.findViewById<android.widget.ImageButton>(R.id.tripRecord).drawable).createdFromResId)
        click(a, R.id.tripRecord)
        assertEquals(DriveRecorder::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        recorder.destroy()
        assertFalse(DriveRecorder.manual)

        // recNav is switched off first, so that tapping the dialog's first row visibly turns it
        // on.
        TripLog.setRecords(app, "recNav", false)
        click(a, R.id.tripSettings)
        assertEquals(2, dialog().listView.count)                        // no Play services: no drive-signal row
        shadowOf(dialog()).clickOnItem(0)
        ok()
        assertTrue(TripLog.records(app, "recNav"))
    }

    @Test
    fun theDetailShowsSavesSharesDrivesAgainAndDeletes() {
        log.save(listOf(trip(2, now - 7_200_000, 5.0, "Office", "work"), trip(3, now - 3_600_000, 2.0, "Market")))
        val a = Robolectric.buildActivity(TripDetailActivity::class.java, Intent().putExtra("id", 3L)).setup().get()
        val map = a.findViewById<TileMapView>(R.id.map)
        // The map has no size until layout has run, so the test waits for a width.
        waitFor { map.width > 0 }
        val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888).also { map.draw(Canvas(it)) }
        // Draws the map into a bitmap and looks for any pixel in the MapPainter.ROUTE colour,
        // which shows that the route was painted.
        assertTrue((0 until bitmap.width).any { x -> (0 until bitmap.height).any { y -> bitmap.getPixel(x, y) == MapPainter.ROUTE } })
        // 2 km in 1000 s, which is 16.7 minutes, is shown as 17 min.
        assertTrue(a.findViewById<TextView>(R.id.facts).text.startsWith("Home → Market\n2.0 km in 17 min"))

        click(a, R.id.pickTag)
        shadowOf(dialog()).clickOnItem(0)
        assertEquals("work", a.findViewById<EditText>(R.id.tag).text.toString())
        a.findViewById<EditText>(R.id.tag).setText("##errands")
        a.findViewById<EditText>(R.id.note).setText(" fruit ")
        click(a, R.id.share)
        val summary = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared summary ends with the same route, distance and time as the facts.
        assertTrue(summary.endsWith("Home → Market, 2.0 km in 17 min"))
        click(a, R.id.save)
        // Saving drops one leading # from ##errands and trims the spaces around the note.
        assertEquals("#errands" to "fruit", log.get(3)!!.let { it.tag to it.note })

        val b = Robolectric.buildActivity(TripDetailActivity::class.java, Intent().putExtra("id", 3L)).setup().get()
        click(b, R.id.driveAgain)
        val nav = shadowOf(b).nextStartedActivity
        assertEquals(NavActivity::class.java.name, nav.component!!.className)
        // Drive again hands NavActivity the trip's end name and its last point, 12.96, 77.595.
        assertEquals(Triple("Market", 12.96, 77.595), Triple(nav.getStringExtra("name"), nav.getDoubleExtra("lat", 0.0), nav.getDoubleExtra("lon", 0.0)))
        val c = Robolectric.buildActivity(TripDetailActivity::class.java, Intent().putExtra("id", 3L)).setup().get()
        click(c, R.id.delete); ok()
        // Deleting removes the trip and finishes the activity.
        assertTrue(log.get(3) == null && c.isFinishing)
    }

    @Test
    fun theReplayRunsOnWallTimeTimesSpeedAndMovesOnToTheNextDrive() {
        // Trip 2 lasts 1000 s, and trip 3 is the drive that follows it.
        val a = Robolectric.buildActivity(TripDetailActivity::class.java, Intent().putExtra("id", 2L)).setup().get()
        val seek = a.findViewById<SeekBar>(R.id.replaySeek)
        click(a, R.id.replay)
        later(1)
        val at = seek.progress
        assertTrue(at in 99..101)                                       // 1 s at 100x of a 1000 s drive
        click(a, R.id.replayPlay)                                       // pause
        later(1)
        assertEquals(at, seek.progress)
        // Two taps on the speed button take the replay from 100× to 30×.
        click(a, R.id.replaySpeed); click(a, R.id.replaySpeed)
        assertEquals("30×", a.findViewById<TextView>(R.id.replaySpeed).text)
        // Dragging the bar to 500 shows that position as a duration text.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 500, true)
        assertEquals(Instructions.durationText(500.0), a.findViewById<TextView>(R.id.replayTime).text)
        // From 500 s at 30×, the remaining 500 s take about 16.7 s of wall time, so later(17)
        // reaches the end.
        click(a, R.id.replayPlay)
        later(17)                                                       // at the end, the jump pending
        click(a, R.id.replayPlay)                                       // plays the drive again instead
        later(2)
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(seek.progress in 59..61)                             // 2 s at 30x
        // Replaying from 0 at 30× takes about 33 s. After 35 s the pending jump opens trip 3 with
        // autoplay and finishes this screen.
        later(35)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(3L to true, next.getLongExtra("id", 0) to next.getBooleanExtra("autoplay", false))
        assertTrue(a.isFinishing)
    }
}
