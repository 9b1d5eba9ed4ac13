/*
 * Shows the stored trips from TripLog as a list that the period buttons and the search box filter.
 * Every change goes through one show() pass, which re-reads the log, rebuilds the totals line and
 * installs a fresh TripAdapter. Selection lives in the nullable chosen set: a long-press creates
 * it, taps toggle ids in it, and showChoosing() keeps the bar, the ticks and the count in step
 * with it. Combining and deleting go through confirm dialogs, then clear chosen and redraw. Import
 * goes through the document picker into onActivityResult, and export writes a CSV to the cache and
 * shares it through FileProvider.
 */
package com.obtevan.myandroidauto.trips

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.onMain
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The logbook: the recorded trips as compact rows. A row opens the route
 * detail; a long-press opens choosing mode, where several rows can be
 * merged into one trip or thrown away together.
 */
class TripsActivity : Activity() {

    /**
     * Built from the application context in onCreate; all reads, totals, imports and edits in this
     * screen go through it.
     */
    private lateinit var log: TripLog
    private lateinit var list: ListView
    private lateinit var totals: TextView
    private lateinit var search: EditText
    private lateinit var periodButtons: Map<String, Button>
    /**
     * Holds one of the periodButtons keys; since() turns "week" and "month" into start times and
     * any other value into 0, which means no date limit.
     */
    private var period = "all"

    // null while not in choosing mode; otherwise the ticked trip ids
    private var chosen: MutableSet<Long>? = null

    /**
     * Only wires views and listeners here; the list is first filled by show() from onResume, which
     * runs after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trips)
        log = TripLog(applicationContext)
        list = findViewById(R.id.list)
        totals = findViewById(R.id.totals)
        search = findViewById(R.id.search)

        findViewById<View>(R.id.back).setOnClickListener { finish() }

        // The map keys double as the values stored in period, so a button click and the highlight
        // in show() use the same strings.
        periodButtons = mapOf(
            "all" to findViewById(R.id.periodAll),
            "week" to findViewById(R.id.periodWeek),
            "month" to findViewById(R.id.periodMonth),
        )
        for ((key, button) in periodButtons) {
            button.setOnClickListener {
                period = key
                show()
            }
        }
        // re-filter as the user types
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit, so each keystroke re-reads log.all() and rebuilds the
            // adapter.
            override fun afterTextChanged(s: Editable?) = show()
        })

        findViewById<View>(R.id.export).setOnClickListener { export() }
        findViewById<View>(R.id.tripSettings).setOnClickListener { TripSettings.show(this) }
        findViewById<View>(R.id.importTrips).setOnClickListener { pickImport() }
        findViewById<View>(R.id.tripRecord).setOnClickListener {
            // DriveRecorder.manual is read right after the toggle so the button shows the new
            // state at once.
            DriveRecorder.toggleManual(this)
            showRecordButton()
        }
        for (id in listOf(
            R.id.tripRecord, R.id.tripSettings, R.id.export, R.id.importTrips, R.id.clearAll,
        )) {
            val v = findViewById<View>(id)
            ViewCompat.setTooltipText(v, v.contentDescription) // long-press to read what a button does
        }
        // The log is cleared only after confirmation; show() then empties the list, and its
        // retainAll drops any ticks.
        findViewById<View>(R.id.clearAll).setOnClickListener {
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage(R.string.trips_clear_confirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    log.clear()
                    show()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        list.setOnItemClickListener { _, _, position, _ ->
            val trip = (list.adapter as TripAdapter).trips[position]
            val ticked = chosen
            if (ticked != null) {
                // choosing mode: a tap toggles the row instead of opening it
                if (!ticked.remove(trip.id)) ticked.add(trip.id)
                showChoosing()
            } else {
                startActivity(
                    Intent(this, TripDetailActivity::class.java)
                        .putExtra("id", trip.id),
                )
            }
        }
        list.setOnItemLongClickListener { _, _, position, _ ->
            val trip = (list.adapter as TripAdapter).trips[position]
            // The first long-press creates the set and so enters choosing mode; later long-presses
            // only add and never untick. Returning true consumes the press so no click follows it.
            val ticked = chosen ?: mutableSetOf<Long>().also { chosen = it }
            ticked.add(trip.id)
            showChoosing()
            true
        }

        // the choosing bar's actions
        findViewById<View>(R.id.chooseCancel).setOnClickListener {
            // Nulling the set, not emptying it, is what leaves choosing mode.
            chosen = null
            showChoosing()
        }
        findViewById<View>(R.id.chooseCombine).setOnClickListener { combineChosen() }
        findViewById<View>(R.id.chooseDelete).setOnClickListener { deleteChosen() }
    }

    // choosing mode swallows the first back press; a second one leaves
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (chosen != null) {
            chosen = null
            showChoosing()
        } else {
            super.onBackPressed()
        }
    }

    /** Show the multi-select bar, the ticks, and the "N chosen" label. */
    private fun showChoosing() {
        val ticked = chosen
        findViewById<View>(R.id.chooseBar).visibility = if (ticked != null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.chosenCount).text =
            getString(R.string.trips_chosen, ticked?.size ?: 0)
        (list.adapter as? TripAdapter)?.notifyDataSetChanged()
    }

    private fun combineChosen() {
        // The snapshot fixes what is combined even if chosen changes while the dialog is open;
        // outside choosing mode nothing happens.
        val ids = chosen?.toSet() ?: return
        // Fewer than two ticked trips gives a short notice instead of a dialog.
        if (ids.size < 2) {
            Toast.makeText(this, R.string.trips_combine_few, Toast.LENGTH_SHORT).show()
            return
        }
        // confirm before joining
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(getString(R.string.trips_combine_confirm, ids.size))
            .setPositiveButton(R.string.trips_combine) { _, _ ->
                try {
                    // A null from combine is turned into an exception so the catch shows the
                    // error; chosen is then kept, so the ticks stay for another try.
                    if (log.combine(ids) == null) throw IllegalStateException(getString(R.string.trips_combine_few))
                    chosen = null
                    show()
                    Toast.makeText(this, R.string.trips_combined, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    showError(getString(R.string.trips_combine), e.message ?: e.toString())
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun deleteChosen() {
        val ids = chosen?.toSet() ?: return
        // An empty set does nothing, with no notice.
        if (ids.isEmpty()) return
        // With a single trip, the message names it by date and distance; a trip no longer in the
        // log leaves that part empty.
        val message = if (ids.size == 1) {
            getString(R.string.trip_delete_confirm, log.get(ids.first())?.let { describe(it) } ?: "")
        } else {
            getString(R.string.trips_delete_chosen_confirm, ids.size)
        }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                log.delete(ids)
                chosen = null
                show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the two drive request codes are passed back to TripSettings, with the code that
        // just answered; any other code is ignored.
        if (requestCode == TripSettings.REQUEST_DRIVE || requestCode == TripSettings.REQUEST_DRIVE_BG) {
            TripSettings.askPermissions(this, requestCode)
        }
    }

    override fun onResume() {
        super.onResume()
        showRecordButton()
        // show what we have now, then sync in the background and show again
        Io.run { log.sync() }.onMain(this) { _, _ -> show() }
        // This draws at once from what the log already holds, before the sync finishes.
        show()
    }

    private fun since(): Long = when (period) {
        "week" -> TripLog.startOfWeek()
        "month" -> TripLog.startOfMonth()
        else -> 0L
    }

    private fun show() {
        // Trimmed and lower-cased, so " Home " matches "home"; an empty query keeps every trip in
        // the period.
        val query = search.text.toString().trim().lowercase()
        // A trip matches when any of the six fields contains the query as a substring in any case,
        // including the formatted date, so "mon" finds a trip whose date reads "Mon 3 Jun".
        val trips = log.all()
            .filter { it.startAt >= since() }
            .filter { t ->
                query.isEmpty() || listOf(t.startName, t.endName, t.destination, t.note, t.tag, dateOf(t))
                    .any { it.lowercase().contains(query) }
            }

        // period buttons read as a segmented switch — the chosen one filled
        for ((key, button) in periodButtons) {
            button.setBackgroundResource(
                if (key == period) R.drawable.pill_accent else R.drawable.pill_quiet,
            )
            button.setTextColor(getColor(if (key == period) R.color.text else R.color.text_dim))
        }

        // The week and month figures ignore the period and the search, while the shown figures
        // cover exactly the listed trips.
        val week = log.totals(TripLog.startOfWeek())
        val month = log.totals(TripLog.startOfMonth())
        val shown = log.totals(0L, trips)
        totals.text = getString(
            R.string.trips_totals,
            shown.trips,
            Instructions.distanceText(shown.distanceM),
            Instructions.durationText(shown.durationS),
            Instructions.distanceText(week.distanceM),
            Instructions.distanceText(month.distanceM),
        )
        list.adapter = TripAdapter(trips)
        findViewById<View>(R.id.empty).visibility = if (trips.isEmpty()) View.VISIBLE else View.GONE
        // drop ticks for trips deleted underneath
        chosen?.retainAll(log.all().map { it.id }.toSet())
        showChoosing()
    }

    /**
     * Uses the default locale, so the day and month names and the search text that matches them
     * follow the device language.
     */
    private fun dateOf(t: Trip) =
        SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(t.startAt))

    /**
     * Used only in the single-trip delete confirmation.
     */
    private fun describe(t: Trip) = "${dateOf(t)}, ${Instructions.distanceText(t.distanceM)}"

    /** Mirror the recorder's state on the button: red + stop while recording. */
    private fun showRecordButton() {
        val recording = DriveRecorder.manual
        val record = findViewById<ImageButton>(R.id.tripRecord)
        record.setImageResource(
            if (recording) R.drawable.ic_record_stop else R.drawable.ic_record,
        )
        // Red from the danger colour while recording, otherwise a fixed colour value.
        record.backgroundTintList = ColorStateList.valueOf(
            if (recording) getColor(R.color.danger) else 0xFF3B3550.toInt(),
        )
        record.contentDescription = getString(
            if (recording) R.string.trip_record_stop else R.string.trip_record,
        )
        // The tooltip set in onCreate copied the old description, so it is refreshed here along
        // with it.
        ViewCompat.setTooltipText(record, record.contentDescription)
    }

    /** Let the user pick a CSV file of trips to import. */
    private fun pickImport() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("text/csv", "text/comma-separated-values", "text/plain", "application/octet-stream"),
            )
        // a picker error must not kill the activity
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, PICK_IMPORT)
        } catch (e: Exception) {
            showError(getString(R.string.trips_import_failed), e.message ?: e.toString())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data returns here, before the request code is checked.
        val uri = data?.data ?: return
        if (requestCode != PICK_IMPORT || resultCode != RESULT_OK) return
        try {
            // The whole file is read into memory and decoded with the default charset; when no
            // stream opens, error() throws and the catch below reports it.
            val text = contentResolver.openInputStream(uri)?.use { String(it.readBytes()) }
                ?: error("The file could not be opened.")
            // importCsv gives back two counts, trips added and rows skipped, and both are shown in
            // the toast.
            val (added, skipped) = log.importCsv(text)
            Toast.makeText(
                this, getString(R.string.trips_imported, added, skipped), Toast.LENGTH_LONG,
            ).show()
            show()
        } catch (e: Exception) {
            showError(getString(R.string.trips_import_failed), e.message ?: e.toString())
        }
    }

    private fun showError(title: String, message: String) {
        // The text is selectable so the message can be copied; the padding is in raw pixels.
        val body = TextView(this).apply {
            text = message
            setTextIsSelectable(true)
            setPadding(48, 24, 48, 0)
            textSize = 15f
        }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title).setView(body)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /** Write the (filtered) trips to a CSV file and hand it to the share sheet. */
    private fun export() {
        // The export follows the period filter but not the search text, so it can hold more trips
        // than the list shows.
        val trips = log.all().filter { it.startAt >= since() }
        val dir = File(cacheDir, "exports").apply { mkdirs() }
        // The stamp stops at minutes, so a second export in the same minute overwrites the same
        // file.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
        val file = File(dir, "trips-$stamp.csv")
        file.writeText(log.csv(trips))

        // The authority must match a FileProvider set up to cover this cache folder, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val share = Intent(Intent.ACTION_SEND)
            .setType("text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.trips_export_subject))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant on the intent lets the chosen app open the content URI.
        startActivity(Intent.createChooser(share, getString(R.string.trips_export)))
    }

    /** One dense line per trip: when, from → where, the facts. */
    private inner class TripAdapter(val trips: List<Trip>) : BaseAdapter() {
        /**
         * One formatter serves every row of this adapter, for the start and end times.
         */
        private val time = SimpleDateFormat("HH:mm", Locale.getDefault())

        override fun getCount() = trips.size
        override fun getItem(position: Int) = trips[position]
        override fun getItemId(position: Int) = trips[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are reused, so every view below is set on each call, or a reused row would show
            // the old trip's tick and text.
            val v = convertView ?: layoutInflater.inflate(R.layout.item_trip, parent, false)
            val t = trips[position]

            val ticked = chosen
            val check = v.findViewById<ImageView>(R.id.tripCheck)
            check.visibility = if (ticked != null) View.VISIBLE else View.GONE
            check.setImageResource(
                if (ticked != null && ticked.contains(t.id)) R.drawable.ic_check_done
                else R.drawable.ic_check_todo,
            )

            v.findViewById<TextView>(R.id.tripWhen).text =
                "${dateOf(t)} · ${time.format(Date(t.startAt))}–${time.format(Date(t.endAt))}"
            // The destination comes first, then the end name, and when both are empty the
            // unknown-place text.
            val to = t.destination.ifEmpty { t.endName }.ifEmpty { getString(R.string.trip_unknown_place) }
            val from = t.startName.ifEmpty { getString(R.string.trip_unknown_place) }
            v.findViewById<TextView>(R.id.tripRoute).text = "$from → $to"
            // A blank tag or note becomes null and is dropped, so a trip tagged "work" with no
            // note shows three parts, the last being "#work".
            v.findViewById<TextView>(R.id.tripFacts).text = listOf(
                Instructions.distanceText(t.distanceM),
                Instructions.durationText(t.durationS),
                t.tag.takeIf { it.isNotBlank() }?.let { "#$it" },
                t.note.takeIf { it.isNotBlank() },
            ).filterNotNull().joinToString(" · ")
            return v
        }
    }

    private companion object {
        /**
         * The request code sent with the picker and checked in onActivityResult.
         */
        const val PICK_IMPORT = 51
    }
}
