/*
 * Shows a navigable tree of music items fetched from the linked session, lets the user search it,
 * and acts on taps and long taps by matching each row's id string. The current path lives in
 * `stack`, which is saved to the "music_ui" preferences and restored in onCreate, while the search
 * text, when present, replaces the top of that path with a search id. `load()` is the single place
 * that fetches and shows a level; `loadedFor` makes it skip repeat calls and lets async callbacks
 * drop results for a level no longer shown. Dialog flows built on `askText` and `confirm` call
 * into the session and then `reload()`, which clears `loadedFor` so the level is fetched again.
 */
package com.obtevan.myandroidauto

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat

import com.obtevan.myandroidauto.music.DocFolder
import com.obtevan.myandroidauto.music.Dropbox
import com.obtevan.myandroidauto.video.YouTubeLinks

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * The music screen: browses the car session's music tree (radio, YouTube,
 * folders, playlists, Dropbox). A tap opens a folder or plays on the car,
 * the + key adds a YouTube link, and a long tap offers shortcut slots,
 * playlists and removal.
 */
class MusicActivity : LinkedActivity() {
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var list: ListView
    private lateinit var search: EditText
    /**
     * Index 0 always holds the "root" entry: onCreate adds it first, the restore skips saved
     * roots, and back() and the Dropbox-home loop never pop below one entry.
     */
    private val stack = ArrayList<Pair<String, String>>() // id to label, top is current
    /**
     * Id of the level last requested; null forces the next load() to fetch, and async callbacks
     * compare against it to discard stale results.
     */
    private var loadedFor: String? = null
    /**
     * Set once per activity instance, so the YouTube link sync runs at most once for each
     * instance.
     */
    private var ytSynced = false
    /**
     * One shared Runnable so removeCallbacks can find and cancel the pending search before a new
     * one is posted.
     */
    private val runSearch = Runnable { load() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music)
        title = findViewById(R.id.title)
        status = findViewById(R.id.status)
        list = findViewById(R.id.list)
        search = findViewById(R.id.search)
        // As-you-type search: each change re-runs the load 300 ms after
        // typing stops.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Cancelling before posting debounces: typing "abc" quickly leaves only the last
                // post alive, giving one load 300 ms after the final key.
                handler.removeCallbacks(runSearch)
                handler.postDelayed(runSearch, 300)
            }
        })

        findViewById<View>(R.id.back).setOnClickListener { back() }
        findViewById<View>(R.id.searchFab).setOnClickListener {
            search.requestFocus()
            search.setSelection(search.text.length)
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT)
        }
        findViewById<View>(R.id.addFab).setOnClickListener {
            // Builds a row with the "youtube|paste" id so the + key goes through the same open()
            // branch as a tree row would.
            open(
                Row(
                    getString(R.string.youtube_paste), "", null, R.drawable.ic_youtube,
                    JSONObject().put("id", "youtube|paste"),
                )
            )
        }
        // Each key's tooltip reuses its content description.
        listOf(R.id.searchFab, R.id.addFab).forEach { id ->
            findViewById<View>(id).apply { ViewCompat.setTooltipText(this, contentDescription) }
        }

        // Root's label comes from the current string resource, and saved root entries are skipped,
        // so a saved [["root","x"],["youtube","YouTube"]] restores as root then youtube.
        stack.add("root" to getString(R.string.choose_music))
        try {
            val saved = JSONArray(getSharedPreferences("music_ui", MODE_PRIVATE).getString("stack", "[]"))
            for (i in 0 until saved.length()) {
                val e = saved.getJSONArray(i)
                if (e.getString(0) != "root") stack.add(e.getString(0) to e.getString(1))
            }
        } catch (_: Exception) {}
    }

    private fun saveStack() {
        // Root is written too; onCreate drops it again on restore.
        val arr = JSONArray()
        stack.forEach { (id, label) -> arr.put(JSONArray().put(id).put(label)) }
        getSharedPreferences("music_ui", MODE_PRIVATE).edit().putString("stack", arr.toString()).apply()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = back()

    /** Back clears a search first, then climbs the folder stack. */
    private fun back() {
        if (search.text.isNotEmpty()) {
            search.text.clear() // the watcher re-loads the browse level
        } else if (stack.size > 1) {
            stack.removeAt(stack.size - 1)
            // Clearing forces the fetch even if the parent level has the same id as the one just
            // left.
            loadedFor = null
            load()
        } else {
            finish()
        }
    }

    /**
     * load() returns at once while there is no session, so nothing is fetched until the link is
     * made.
     */
    override fun onLinked() = load()
    override fun refresh() = Unit // the activity re-loads itself onResume

    override fun onResume() {
        super.onResume()
        // Coming back to the screen: re-load the level already shown.
        if (loadedFor != null) {
            loadedFor = null
            load()
        }
    }

    private fun load() {
        val s = session ?: return
        val q = search.text.toString().trim()
        // The query is URL-encoded into the id, so "two words" becomes "search/two%20words" with
        // the search-results title; an empty query uses the top of the stack.
        val (id, label) = if (q.isNotEmpty()) "search/${Uri.encode(q)}" to getString(R.string.search_results) else stack.last()
        // Repeated calls for the level already requested do nothing, including a load still in
        // flight.
        if (loadedFor == id) return
        loadedFor = id
        if (q.isEmpty()) saveStack() // a search is transient, not worth returning to
        title.text = label
        // + only shows on the YouTube level.
        findViewById<View>(R.id.addFab).visibility = if (id == "youtube") View.VISIBLE else View.GONE

        // The first visit to the YouTube level syncs the saved links in the
        // background, then re-loads the level if it is still shown.
        if (id == "youtube" && !ytSynced) {
            ytSynced = true
            // The reload runs only if the YouTube level is still the one requested, so leaving it
            // during the sync causes no load.
            Io.run { YouTubeLinks.sync(this) }.onMain(this) { _, _ ->
                if (loadedFor == "youtube") {
                    loadedFor = null
                    load()
                }
            }
        }
        // A YouTube link typed into the search plays directly.
        val ytId = YouTubeLinks.idFrom(q)
        // Both a parsed video id and the text "youtu" (any case) are needed before the search is
        // replaced by a single playable "yt|" row.
        if (q.isNotEmpty() && ytId != null && q.contains("youtu", true)) {
            status.visibility = View.GONE
            findViewById<View>(R.id.loadingSpinner).visibility = View.GONE
            val row = Row(
                getString(R.string.youtube_play_link),
                q, null, R.drawable.ic_youtube,
                JSONObject().put("id", "yt|$ytId").put("playable", true),
            )
            list.adapter = RowAdapter(listOf(row))
            list.setOnItemClickListener { _, _, _, _ -> open(row) }
            // Returning true consumes long taps so this direct-play row offers no menu.
            list.setOnItemLongClickListener { _, _, _, _ -> true }
            return
        }

        status.visibility = View.VISIBLE
        status.text = getString(R.string.loading)
        val spinner = findViewById<View>(R.id.loadingSpinner)
        spinner.visibility = View.VISIBLE
        // The list is emptied while fetching so rows from the previous level cannot be tapped
        // during the load.
        list.adapter = RowAdapter(emptyList())
        Io.run { s.browse(id) }.onMain(this) { items, err ->
            if (loadedFor != id) return@onMain
            spinner.visibility = View.GONE
            if (items == null) {
                // On failure the status line stays visible with the error text, or the generic
                // failure text if the error has none.
                status.text = err?.message ?: getString(R.string.search_failed)
                return@onMain
            }
            status.visibility = View.GONE
            list.adapter = RowAdapter(rows(items))
            // browsing the player: put the playing track in view, one row
            // of context above it
            if (id == "nowplaying") {
                // If the current track is at index 5, selection goes to 4; at index 0, max keeps
                // it at 0.
                val i = (0 until items.length()).firstOrNull { items.getJSONObject(it).optBoolean("current") }
                if (i != null) list.setSelection(max(0, i - 1))
            }
            // The tapped row is read from whatever adapter is set at tap time, not captured here.
            list.setOnItemClickListener { _, _, i, _ -> open((list.adapter as RowAdapter).rows[i]) }
            list.setOnItemLongClickListener { _, _, i, _ ->
                longPress((list.adapter as RowAdapter).rows[i])
                true
            }
        }
    }

    private fun rows(items: JSONArray): List<Row> {
        val out = ArrayList<Row>()
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            val id = o.optString("id")
            if (id == "youtube|paste") continue // the + key speaks for it
            val art = o.optString("art")
            // The first matching branch wins: "radio" alone gets the radio icon, while
            // "radio|live" matches the startsWith("radio") branch, and a playable "playlist/x|3"
            // that is not browsable falls through to the last icon.
            val icon = when {
                id == "radio" -> R.drawable.ic_radio
                id.startsWith("radio") || id.startsWith("station|") -> R.drawable.ic_dome
                id == "recent" -> R.drawable.ic_history
                id == "recentrandom" -> R.drawable.ic_shuffle
                id == "nowplaying" -> R.drawable.ic_play
                id == "youtube" || id == "youtube|paste" || id.startsWith("yt|") -> R.drawable.ic_youtube
                id == "docs|pick" -> R.drawable.ic_folder
                id == "playlists" || id == "playlists|new" || (id.startsWith("playlist/") && o.optBoolean("browsable")) -> R.drawable.ic_playlist
                id == "dropbox|login" || id == "dropbox|logout" || id == "dropbox|key" ||
                    id.startsWith("dropbox|home|") || id.startsWith("dropbox|keep|") ||
                    id.startsWith("dropbox|unkeep|") -> R.drawable.ic_dropbox
                id == "dropbox" -> R.drawable.ic_dropbox
                o.optBoolean("browsable") -> R.drawable.ic_folder
                else -> R.drawable.ic_dome
            }
            // Artwork is only requested when the item has an "art" value, prefixed with
            // LOCAL_BASE; otherwise the icon alone is used.
            out.add(Row(o.optString("title"), o.optString("subtitle"),
                if (art.isNotEmpty()) LOCAL_BASE + art else null, icon, o))
        }
        return out
    }

    // -- setup flows ----------------------------------------------------

    private fun pickFolder() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, PICK_FOLDER)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.no_picker, Toast.LENGTH_LONG).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted pick with a URI is saved; the level is then forced to re-load so the
        // folder shows.
        if (requestCode == PICK_FOLDER && resultCode == RESULT_OK) {
            data?.data?.let {
                DocFolder.save(this, it)
                loadedFor = null
                load()
            }
        }
    }

    // -- long-tap actions ------------------------------------------------

    /**
     * Long tap: deletes a playlist, removes a track from one, forgets a
     * YouTube link, removes a station, or opens the track menu.
     */
    private fun longPress(row: Row) {
        val s = session ?: return
        val id = row.data.optString("id")
        // For a playable row with an id like "playlist/My%20Mix|3", this yields
        // "playlist/My%20Mix"; an id without '|' gives "", which fails the prefix test and yields
        // null.
        val playlistId = id.substringBeforeLast('|', "").takeIf { it.startsWith("playlist/") && row.data.optBoolean("playable") }
        when {
            id.startsWith("playlist/") && row.data.optBoolean("browsable") ->
                confirm(getString(R.string.delete_playlist, Uri.decode(id.removePrefix("playlist/")))) {
                    s.playlists.delete(Uri.decode(id.removePrefix("playlist/")))
                    reload()
                }
            playlistId != null ->
                confirm(getString(R.string.remove_track, row.title)) {
                    // The track position is the number after the last '|', so the example id
                    // removes index 3 from "My Mix".
                    s.playlists.remove(Uri.decode(playlistId.removePrefix("playlist/")), id.substringAfterLast('|').toInt())
                    reload()
                }
            // Forgetting is offered only when the top of the stack is the YouTube level.
            id.startsWith("yt|") && stack.last().first == "youtube" ->
                confirm(getString(R.string.youtube_forget, row.title)) {
                    YouTubeLinks.forget(this, id.removePrefix("yt|"))
                    reload()
                }
            id.startsWith("station|") ->
                confirm(getString(R.string.remove_station, row.title)) {
                    s.removeStation(id.removePrefix("station|").toInt()); reload()
                }
            // Other playable rows get the track menu; rows matching no branch do nothing.
            row.data.optBoolean("playable") -> trackMenu(row)
        }
    }

    private fun trackMenu(row: Row) {
        val s = session ?: return
        // each of the four slot labels shows what that slot already carries
        val tiles = s.tiles()
        val slots = (0 until 4).map { i ->
            val l = tiles.getOrNull(i)?.first.orEmpty()
            getString(R.string.tile_slot, i + 1, l.ifEmpty { getString(R.string.tile_empty) })
        }
        // Entry 0 is add-to-playlist and entries 1 to 4 are slots, so the third entry (which = 2)
        // sets slot index 1 and the toast says slot 2.
        val items = (listOf(getString(R.string.add_to_playlist_short)) + slots).toTypedArray<CharSequence>()
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(row.title)
            .setItems(items) { _, which ->
                if (which == 0) {
                    // The live radio row is refused for playlists with a toast.
                    if (row.data.optString("id") == "radio|live") {
                        Toast.makeText(this, R.string.radio_not_in_playlist, Toast.LENGTH_SHORT).show()
                    } else addToPlaylist(row)
                } else {
                    s.setTile(which - 1, row.title, row.data.optString("id"))
                    Toast.makeText(this, getString(R.string.tile_set, which), Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    /**
     * onYes runs only on OK; cancel just closes the dialog.
     */
    private fun confirm(message: String, onYes: () -> Unit) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onYes() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun reload() {
        // Clearing loadedFor first is what makes load() fetch the same level again.
        loadedFor = null
        load()
    }

    /**
     * Existing playlist names come first and the new-playlist entry last, so any index equal to
     * names.size asks for a name; a false result from create means the name exists.
     */
    private fun addToPlaylist(row: Row) {
        val s = session ?: return
        val names = s.playlists.names()
        val items = (names + getString(R.string.new_playlist)).toTypedArray<CharSequence>()
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.add_to_playlist, row.title))
            .setItems(items) { _, which ->
                if (which < names.size) addTrack(names[which], row)
                else askName { name ->
                    if (s.playlists.create(name)) addTrack(name, row)
                    else Toast.makeText(this, R.string.playlist_exists, Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    /**
     * The row id is resolved to a track on the Io thread; null means it cannot be resolved, and a
     * false result from add means the track is already in the list.
     */
    fun addTrack(name: String, row: Row) {
        val s = session ?: return
        // resolve the row to a track off the main thread first
        Io.run { s.resolveItem(row.data.optString("id")) }.onMain(this) { item, _ ->
            if (item == null) Toast.makeText(this, R.string.track_unavailable, Toast.LENGTH_SHORT).show()
            else if (s.playlists.add(name, item)) {
                Toast.makeText(this, getString(R.string.added_to_playlist, name), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, R.string.already_in_playlist, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun askName(onName: (String) -> Unit) = askText(getString(R.string.new_playlist), "", onName)

    /**
     * The entered text is trimmed, and blank input never reaches onText.
     */
    private fun askText(title: String, current: String, onText: (String) -> Unit) {
        val input = EditText(this).apply {
            setSingleLine()
            setText(current)
        }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                input.text.toString().trim().ifEmpty { null }?.let(onText)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // -- row actions -----------------------------------------------------

    private fun open(row: Row) {
        val s = session ?: return
        val item = row.data
        val id = item.optString("id")
        when {
            id == "youtube|paste" -> {
                // A YouTube link on the clipboard prefills the field,
                // anything else leaves it empty.
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Takes the first clip item as text; with no clip or no items the chain yields an
                // empty string.
                val copied = cm.primaryClip?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
                val prefill = if (YouTubeLinks.idFrom(copied) != null) copied.trim() else ""
                askText(getString(R.string.youtube_link_title), prefill) { link ->
                    val ytId = YouTubeLinks.idFrom(link)
                    if (ytId == null) Toast.makeText(this, R.string.video_bad_link, Toast.LENGTH_SHORT).show()
                    else open(Row(link, "", null, R.drawable.ic_youtube,
                        JSONObject().put("id", "yt|$ytId").put("playable", true)))
                }
            }
            id == "radio|add" ->
                askText(getString(R.string.station_name), "") { name ->
                    askText(getString(R.string.station_url), "https://") { url ->
                        s.addStation(name, url.trim()); reload()
                    }
                }
            id == "playlists|new" ->
                askName { name ->
                    if (s.playlists.create(name)) reload()
                    else Toast.makeText(this, R.string.playlist_exists, Toast.LENGTH_SHORT).show()
                }
            id == "docs|pick" -> pickFolder()
            id == "dropbox|key" ->
                askText(getString(R.string.dropbox_app_key), s.dropbox.appKey) { key ->
                    s.dropbox.setAppKey(key)
                    reload()
                }
            id == "dropbox|login" ->
                try {
                    // The sign-in URL opens in a browser; with no app to view it a toast is shown.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.dropbox.signInUrl())))
                } catch (_: Exception) {
                    Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show()
                }
            id.startsWith("dropbox|keep|") -> {
                val path = Dropbox.decodePath(id.removePrefix("dropbox|keep|"))
                Toast.makeText(this, R.string.dropbox_keeping, Toast.LENGTH_SHORT).show()
                // Keeping runs off the main thread; the toast shows the error text or the kept
                // count (0 if none), and the level reloads either way.
                Io.run { s.dropbox.keepFolder(path) }.onMain(this) { n, err ->
                    val message = err?.message ?: getString(R.string.dropbox_kept_done, n ?: 0)
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    reload()
                }
            }
            id.startsWith("dropbox|unkeep|") -> {
                val path = Dropbox.decodePath(id.removePrefix("dropbox|unkeep|"))
                confirm(getString(R.string.dropbox_unkeep_confirm)) {
                    s.dropbox.unkeepFolder(path)
                    reload()
                }
            }
            id.startsWith("dropbox|home|") -> {
                // Stack entries are popped until "dropbox" is on top or only root remains, then
                // the level is fetched again.
                s.dropbox.homePath = Dropbox.decodePath(id.removePrefix("dropbox|home|"))
                // climb back to the Dropbox level so it shows the new home
                while (stack.size > 1 && stack.last().first != "dropbox") stack.removeAt(stack.size - 1)
                loadedFor = null
                load()
            }
            id == "dropbox|logout" -> {
                s.dropbox.signOut()
                loadedFor = null
                load()
            }
            // Branches above match specific ids first, so such a row is handled there even if it
            // also carries browsable or playable flags.
            item.optBoolean("browsable") -> {
                // The pushed id becomes stack.last(), so load() fetches it; pushing the id already
                // shown would be skipped by the duplicate check.
                stack.add(item.optString("id") to item.optString("title"))
                load()
            }
            item.optBoolean("playable") -> {
                // On success the screen closes after the toast; on error it stays open with the
                // message.
                s.markPhoneStart()
                Io.run { s.play(id) }.onMain(this) { _, err ->
                    if (err != null) {
                        Toast.makeText(this, err.message ?: err.toString(), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, getString(R.string.playing_on_car, row.title), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Request code matched in onActivityResult to recognise the folder picker's result.
         */
        const val PICK_FOLDER = 41
    }
}
