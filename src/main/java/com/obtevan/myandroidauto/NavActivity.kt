/*
 * Drives the linked session's navigation engine from the phone and mirrors the engine's state on
 * screen. Typed searches, nearby-kind buttons and pasted links all end in find or preview, which
 * post a note and let show redraw. The engine's listener calls show on every change, so the status
 * line, buttons and route choices follow the engine rather than state kept here. Every action does
 * nothing while engine is null, so onLinked must run first; a place from the extras waits in
 * pending until refresh sees a GPS fix.
 */
package com.obtevan.myandroidauto

import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.MapsLink
import com.obtevan.myandroidauto.nav.NavEngine
import com.obtevan.myandroidauto.nav.Place
import com.obtevan.myandroidauto.nav.Places
import com.obtevan.myandroidauto.nav.Route
import java.util.Date
import java.util.Locale

/**
 * Phone navigation on the linked session's [NavEngine], so the car shows the guidance. Started
 * with the extras name, lat and lon it previews the route there; a typed query (within an area,
 * or a comma address), a pasted maps link or a nearby kind lists places, a tap previews one. While
 * previewing the route choices pick a route; primary starts or stops guidance.
 */
class NavActivity : LinkedActivity() {
    /**
     * Null until onLinked finds a session with navigation; every handler returns early or does
     * nothing while it is null.
     */
    private var engine: NavEngine? = null
    /** The extras' place, previewed once the engine has a fix. */
    private var pending: Place? = null
    /**
     * The places last listed, in adapter order, so a tap at position i previews places[i].
     */
    private var places: List<Place> = emptyList()
    /**
     * The alternatives the radio group was last built from; show compares against it by reference
     * to decide whether to rebuild.
     */
    private var choices: List<Route> = emptyList()
    /** The last search or route message, shown while the engine has nothing to say. */
    private var note = ""
    /**
     * Kept as one instance so the same listener can be removed again in onLinked and onDestroy.
     */
    private val onNav = NavEngine.Listener { show() }
    private lateinit var status: TextView
    private lateinit var results: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nav)
        status = findViewById(R.id.status)
        results = findViewById(R.id.results)
        results.setOnItemClickListener { _, _, i, _ -> preview(places[i]) }
        // Lat alone marks a place in the extras: a missing name becomes empty and a missing lon
        // reads as 0.0.
        if (intent.hasExtra("lat")) pending = Place(intent.getStringExtra("name").orEmpty(), "",
            LatLng(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lon", 0.0)))

        findViewById<View>(R.id.go).setOnClickListener { search() }
        findViewById<View>(R.id.paste).setOnClickListener { paste() }
        val row = findViewById<LinearLayout>(R.id.nearbyRow)
        // Each nearby kind becomes a button whose search needs a fix; without one it only says it
        // is waiting for GPS.
        for ((label, word, tag) in Places.NEARBY_KINDS) row.addView(Button(this).apply {
            text = label
            setOnClickListener {
                val near = engine?.location ?: return@setOnClickListener say(getString(R.string.waiting_for_gps))
                find(R.string.nothing_nearby) { Places.nearby(word, tag, near) }
            }
        })
        findViewById<View>(R.id.primary).setOnClickListener {
            val n = engine ?: return@setOnClickListener
            // Stopping clears the note so the status falls back to the engine's own text; starting
            // keeps it.
            if (n.navigating) { note = ""; n.stopNavigation() } else n.startNavigation()
        }
        findViewById<View>(R.id.secondary).setOnClickListener { note = ""; engine?.clearPreview() }
        findViewById<View>(R.id.navReroute).setOnClickListener { engine?.rerouteNow() }
        findViewById<View>(R.id.shareEta).setOnClickListener { shareEta() }
    }

    override fun onLinked() {
        // Drops the listener from any earlier engine first, so a relink does not leave two engines
        // calling show.
        engine?.removeListener(onNav)
        engine = session?.nav?.also { it.addListener(onNav) }
    }

    override fun refresh() {
        // The extras' place is previewed only once a fix exists, and preview clears pending, so
        // this fires once.
        pending?.let { if (engine?.location != null) preview(it) }
        show()
    }

    override fun onDestroy() {
        engine?.removeListener(onNav)
        super.onDestroy()
    }

    private fun say(text: String) { note = text; show() }

    private fun preview(place: Place) {
        val n = engine ?: return
        pending = null
        say(getString(R.string.finding_route))
        // The callback's first value is ignored; no error gives an empty note, which lets the
        // engine's route text show.
        n.previewRoute(place) { _, error -> say(error.orEmpty()) }
    }

    private fun search() {
        val q = findViewById<EditText>(R.id.query).text.toString().trim()
        val area = findViewById<EditText>(R.id.area).text.toString().trim()
        // An empty query searches nothing and leaves the current list in place.
        if (q.isEmpty()) return
        val near = engine?.location
        find(R.string.no_places) {
            // An area takes precedence; otherwise a comma marks an address, and only the first
            // part of the geocoder's result pair is listed.
            when {
                area.isNotEmpty() -> Places.searchIn(q, area, near)
                ',' in q -> Places.geocodeAddress(q, near).first
                else -> Places.search(q, near)
            }
        }
    }

    /** Lists what [lookup] finds, off the main thread; [none] when it finds nothing. */
    private fun find(none: Int, lookup: () -> List<Place>) {
        // Clears the old list first, so places never holds results from an earlier lookup while
        // this one runs.
        list(emptyList())
        say(getString(R.string.searching))
        Io.run(lookup).onMain(this) { found, error ->
            list(found.orEmpty())
            // An error takes precedence over an empty result; a non-empty result clears the note.
            say(if (error != null) getString(R.string.search_failed)
                else if (found.isNullOrEmpty()) getString(none) else "")
        }
    }

    private fun list(found: List<Place>) {
        places = found
        // A row shows the name alone when the address is empty, otherwise the name and address
        // joined by a middle dot.
        results.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            found.map { if (it.address.isEmpty()) it.name else "${it.name} · ${it.address}" })
    }

    /** A maps link from the clipboard: its coordinates preview, its query searches. */
    private fun paste() {
        val clip = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        // Only the first clip item is read; no clip or an empty clip gives an empty string.
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
        val link = MapsLink.find(text) ?: return say(getString(R.string.nothing_to_paste))
        val near = engine?.location
        list(emptyList())
        say(getString(R.string.searching))
        Io.run { MapsLink.resolve(link, near) }.onMain(this) { target, _ ->
            val at = target?.location
            val query = target?.query
            when {
                // Coordinates take precedence over a query; a nameless target is named by its
                // coordinates to five decimals with a dot, e.g. 48.85837, 2.29448.
                at != null -> preview(Place(target.name ?: String.format(Locale.US, "%.5f, %.5f", at.lat, at.lon), "", at))
                query != null -> find(R.string.link_address_unknown) { Places.search(query, near) }
                else -> say(getString(R.string.link_unreadable))
            }
        }
    }

    private fun shareEta() {
        val n = engine ?: return
        // Arrival is now plus the remaining seconds, e.g. 600 s adds 600000 ms, formatted by the
        // device's own time format.
        val at = Date(System.currentTimeMillis() + (n.remainingTimeS * 1000).toLong())
        val text = getString(R.string.eta_message, n.destination?.name.orEmpty(),
            Instructions.distanceText(n.remainingDistanceM), DateFormat.getTimeFormat(this).format(at))
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text), getString(R.string.share_eta)))
    }

    /** The status line, buttons and route choices as the engine stands. */
    private fun show() {
        // Without an engine only the off text is set; the buttons keep whatever state they last
        // had.
        val n = engine ?: return status.setText(R.string.nav_card_off)
        val r = n.route
        val name = n.destination?.name.orEmpty()
        // Order matters: rerouting hides all else, arrival beats driving progress, a route preview
        // beats the note, and the GPS wait shows only when there is no note.
        status.text = when {
            n.rerouting -> getString(R.string.rerouting)
            n.navigating && n.arrived -> getString(R.string.arrived)
            n.navigating -> getString(R.string.nav_driving, name,
                Instructions.distanceText(n.remainingDistanceM), Instructions.durationText(n.remainingTimeS))
            r != null -> getString(R.string.nav_preview, name,
                Instructions.distanceText(r.distanceM), Instructions.durationText(r.durationS))
            n.location == null && note.isEmpty() -> getString(R.string.waiting_for_gps)
            else -> note
        }
        fun shown(id: Int, on: Boolean) { findViewById<View>(id).visibility = if (on) View.VISIBLE else View.GONE }
        // Primary needs a route and reads Start or Stop by whether guidance is running.
        shown(R.id.primary, r != null)
        findViewById<Button>(R.id.primary).setText(if (n.navigating) R.string.stop_navigation else R.string.start)
        // Secondary clears a destination, offered only outside guidance.
        shown(R.id.secondary, !n.navigating && n.destination != null)
        shown(R.id.navReroute, n.navigating)
        shown(R.id.shareEta, n.navigating)

        // No choices during guidance, and a single alternative hides the row.
        val alternatives = if (n.navigating) emptyList() else n.getAlternatives()
        shown(R.id.routeChoiceRow, alternatives.size > 1)
        val group = findViewById<RadioGroup>(R.id.routeChoices)
        // Compared by identity, so the group is rebuilt only for a new list object; each button
        // selects its own index in that list.
        if (alternatives !== choices) {
            choices = alternatives
            group.removeAllViews()
            alternatives.forEachIndexed { i, alt ->
                group.addView(RadioButton(this).apply {
                    text = Instructions.distanceText(alt.distanceM) + " · " + Instructions.durationText(alt.durationS)
                    setOnClickListener { engine?.selectRoute(i) }
                })
            }
        }
        // Ticks the button whose route is the engine's current route object; none is ticked when
        // the current route is another object.
        for (i in choices.indices) (group.getChildAt(i) as RadioButton).isChecked = choices[i] === r
    }
}
