/*
 * Robolectric tests that drive MusicActivity the way a user would, through its list rows, search
 * box, back button, dialogs and clipboard, and then check the CarSession of a running
 * CarLinkService. up() starts the stubs, adds the songs and creates the service, so
 * CarLinkService.session exists before any activity opens; down() destroys the service after each
 * test. Extension helpers act on rows by title, and most of them wait until the loading spinner is
 * gone so the next assertion sees the rows the action produced. The tests cover the remembered
 * browse level, the back stack across recreation, YouTube links, long-press menus, radio stations,
 * Dropbox, and a picked document folder.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.CarSession
import com.obtevan.myandroidauto.music.DocFolder
import com.obtevan.myandroidauto.video.YouTubeLinks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.DocumentsStub
import stubs.DropboxStub
import stubs.Stubs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MusicActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<CarLinkService>
    /**
     * Every check of what reached the car goes through this session rather than through the
     * activity.
     */
    private lateinit var s: CarSession

    @Before
    fun up() {
        // The songs are added before the service is created, and the session is read only after
        // create(); the !! fails the setup if create() has not set it.
        Stubs.start()
        later(60)
        addSongs()
        service = Robolectric.buildService(CarLinkService::class.java).create()
        s = CarLinkService.session!!
    }

    @After
    fun down() { service.destroy() }

    /**
     * Each call builds a fresh activity and runs it through setup() to the resumed state, so a
     * test can check which level a new opening shows.
     */
    private fun open(): ActivityController<MusicActivity> = Robolectric.buildActivity(MusicActivity::class.java).setup()
        .also { c -> waitFor { loaded(c.get()) } }

    /**
     * The screen counts as ready only when the spinner is GONE; VISIBLE and INVISIBLE both count
     * as still loading.
     */
    private fun loaded(a: MusicActivity) = a.findViewById<View>(R.id.loadingSpinner).visibility == View.GONE
    private fun MusicActivity.list() = findViewById<ListView>(R.id.list)
    /**
     * Assumes the list's adapter is a RowAdapter; any other adapter makes the cast throw.
     */
    private fun MusicActivity.rows() = (list().adapter as RowAdapter).rows
    private fun MusicActivity.titles() = rows().map { it.title }
    /**
     * A missing title fails the test with that title as the message, instead of clicking at
     * position -1.
     */
    private fun MusicActivity.row(title: String) = rows().indexOfFirst { it.title == title }.also { assertTrue(title, it >= 0) }
    private fun MusicActivity.tap(title: String) { list().performItemClick(null, row(title), 0); waitFor { loaded(this) } }
    /**
     * The long-click listener is called directly with a null view, because only the position picks
     * the row.
     */
    private fun MusicActivity.hold(title: String) { list().onItemLongClickListener.onItemLongClick(list(), null, row(title), 0) }
    /**
     * Setting the text to "" clears the search and brings back the folder rows, as the YouTube
     * test does.
     */
    private fun MusicActivity.type(text: String) { findViewById<EditText>(R.id.search).setText(text); later(1); waitFor { loaded(this) } }
    private fun MusicActivity.back() { findViewById<View>(R.id.back).performClick(); later(1); waitFor { loaded(this) } }
    /**
     * pick, ok and answer always act on the latest dialog, so in a chain such as pick(0); pick(0)
     * the second call works on the dialog the first one opened.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun pick(item: Int) { shadowOf(dialog()).clickOnItem(item); waitFor { true } }
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); waitFor { true } }
    /**
     * Expects the dialog's custom view to be an EditText, then confirms with the positive button.
     */
    private fun answer(text: String) { (shadowOf(dialog()).view as EditText).setText(text); ok() }
    /**
     * Waits until the latest toast matches the text exactly.
     */
    private fun toasted(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun opensAtTheSavedLevelOpensFoldersAndPlaysOnTheCar() {
        // The first opening starts at the root level, titled choose_music.
        val a = open().get()
        assertEquals(app.getString(R.string.choose_music), a.findViewById<TextView>(R.id.title).text)
        assertTrue(a.titles().containsAll(listOf("Songs", "Albums", "Artists", "Radio")))
        a.tap("Songs")
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), a.titles())
        a.tap("Bravo")
        // Playing a track finishes the activity; the toast and the session's item show it went to
        // the car.
        waitFor { a.isFinishing }
        assertEquals(app.getString(R.string.playing_on_car, "Bravo"), ShadowToast.getTextOfLatestToast())
        assertEquals("Bravo", s.musicJson().getJSONObject("item").getString("title"))
        // A new activity reopens at the level last shown, not at the root where the first opening
        // started.
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), open().get().titles())   // back at Songs
    }

    @Test
    fun searchBackAndTheStackAcrossRecreation() {
        // One controller is kept so that recreate() rebuilds this same activity.
        val c = open()
        c.get().tap("Albums")
        c.get().tap("Road")
        // The lower-case query still matches "Delta", so the search ignores case.
        c.get().type("delta")
        assertEquals(listOf("Delta"), c.get().titles())
        // Back from a search clears it and shows the whole Road album again.
        c.get().back()
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), c.get().titles())
        // After recreate() the new instance must restore the stack: it is still inside Road, so
        // three backs step to Albums, then to the root, then finish.
        c.recreate()
        val a = c.get().also { waitFor { loaded(it) } }
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), a.titles())
        a.back()
        assertEquals(listOf("Road", "Solo Album"), a.titles())
        a.back()
        a.back()
        assertTrue(a.isFinishing)
    }

    @Test
    fun youTubeLinksFromTheSearchAndTheClipboard() {
        val a = open().get()
        // A YouTube link typed into search replaces the rows with a single youtube_play_link row.
        a.type("https://youtu.be/Xb3kT9pLm2Q")
        assertEquals(listOf(app.getString(R.string.youtube_play_link)), a.titles())
        a.type("")
        a.tap("YouTube")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The clip has words before the link; the add dialog is prefilled with the whole clip, and
        // confirming it plays the id found inside, stored as "yt|" plus that id.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "watch this: https://www.youtube.com/watch?v=Qz7Rv1Nw8Ke"))
        a.findViewById<View>(R.id.addFab).performClick()
        assertEquals("watch this: https://www.youtube.com/watch?v=Qz7Rv1Nw8Ke", (shadowOf(dialog()).view as EditText).text.toString())
        ok()
        waitFor { a.isFinishing }
        assertEquals("yt|Qz7Rv1Nw8Ke", s.musicJson().getJSONObject("item").getString("id"))
        // The first activity has finished, so a new one is opened to test a bad entry.
        val b = open().get()
        b.findViewById<View>(R.id.addFab).performClick()
        answer("not a link")
        toasted(app.getString(R.string.video_bad_link))
    }

    @Test
    fun longPressMenusAndTheRadioStation() {
        // Puts a video into the YouTube history so that the YouTube folder has a row to delete at
        // the end.
        YouTubeLinks.remember(app, "Lp0sD4fGh6J", YouTubeLinks.canonical("Lp0sD4fGh6J"), "Rain on the Windscreen")
        s.playlists.create("Mix")
        val a = open().get()
        a.tap("Songs")
        // Item 0 of the long-press menu opens the playlist chooser, and with Mix as the only
        // playlist, its item 0 is Mix.
        a.hold("Alpha"); pick(0); pick(0)                           // add to Mix
        toasted(app.getString(R.string.added_to_playlist, "Mix"))
        // Adding the same track again only toasts already_in_playlist.
        a.hold("Alpha"); pick(0); pick(0)
        toasted(app.getString(R.string.already_in_playlist))
        // With one playlist present, chooser item 1 asks for a new playlist name, and the track
        // goes into the new playlist.
        a.hold("Bravo"); pick(0); pick(1); answer("Road Mix")       // a new playlist
        waitFor { s.playlists.tracks("Road Mix").map { it.title } == listOf("Bravo") }
        // Menu item 3 stores the track at zero-based index 2 of tiles().
        a.hold("Charlie"); pick(3)                                  // shortcut 3
        assertEquals("Charlie", s.tiles()[2].first)
        a.back()

        a.tap("Radio")
        // The live radio row cannot be removed; its menu item 0 reports radio_not_in_playlist.
        a.hold(app.getString(R.string.radio_live)); pick(0)
        toasted(app.getString(R.string.radio_not_in_playlist))
        a.tap(app.getString(R.string.add_station))
        // Adding a station asks twice, first for the name and then for the URL, in that order.
        answer("Jazz FM"); answer("https://jazz.example/stream")
        assertEquals(listOf("Jazz FM" to "https://jazz.example/stream"), s.stations())
        // A long press on a station goes straight to a confirmation, and OK removes it.
        a.hold("Jazz FM"); ok()
        assertTrue(s.stations().isEmpty())
        a.back()

        a.tap("Playlists")
        a.tap("Mix")
        // Inside a playlist, a long press and OK removes the track; on the playlist list, it
        // deletes the whole playlist.
        a.hold("Alpha"); ok()
        assertTrue(s.playlists.tracks("Mix").isEmpty())
        a.back()
        a.hold("Road Mix"); ok()
        assertEquals(listOf("Mix"), s.playlists.names())
        a.back()

        a.tap("YouTube")
        // A long press on a history row and OK removes it from YouTube history.
        a.hold("Rain on the Windscreen"); ok()
        assertTrue(YouTubeLinks.history(app).isEmpty())
    }

    @Test
    fun dropboxRows() {
        // The stub's storage is wiped and given one folder, Trip, that holds a single track.
        DropboxStub.root.deleteRecursively()
        File(DropboxStub.root, "Trip/One.mp3").apply { parentFile!!.mkdirs(); writeText("one") }
        val a = open().get()
        a.tap("Dropbox")
        // The change-key row shows the first four characters of the current app key; answering the
        // dialog replaces the key.
        a.tap(app.getString(R.string.dropbox_change_key, s.dropbox.appKey.take(4)))
        answer("stubkey")
        assertEquals("stubkey", s.dropbox.appKey)
        a.tap(app.getString(R.string.dropbox_sign_in))
        // Sign-in opens a VIEW intent to the Dropbox site; the test follows that URL itself with
        // redirects off and takes the code from the Location header, as the browser would hand it
        // back.
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "www.dropbox.com", browser.action to browser.data!!.host)
        val back = (URL(browser.dataString).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        s.dropbox.finishSignIn(back.getHeaderField("Location").substringAfter("code="))
        // reload() is needed to show the signed-in rows after finishSignIn.
        a.reload(); waitFor { loaded(a) }
        a.tap("Trip")
        // Keeping the folder adds a row that counts the kept files; tapping it and confirming
        // removes them, so keptCount drops to 0.
        a.tap(app.getString(R.string.dropbox_keep))
        waitFor { app.getString(R.string.dropbox_kept, 1) in a.titles() }
        a.tap(app.getString(R.string.dropbox_kept, 1)); ok(); waitFor { loaded(a) }
        assertEquals(0, s.dropbox.keptCount("/trip"))
        // The home path is stored in lower case, "/trip", even though the folder is named Trip.
        a.tap(app.getString(R.string.dropbox_set_home, "trip"))
        assertEquals("/trip", s.dropbox.homePath)
        // Once a home folder is set, the Dropbox level carries the plain dropbox title and lists
        // that folder's tracks directly.
        assertEquals(app.getString(R.string.dropbox), a.findViewById<TextView>(R.id.title).text)
        a.tap("One")                                                  // a track of the home folder plays
        waitFor { a.isFinishing }
        assertEquals("One", s.musicJson().getJSONObject("item").getString("title"))
        // The sign-out row is named after the signed-in account.
        open().get().tap(app.getString(R.string.dropbox_sign_out, "Stub Driver"))   // reopens at Dropbox
        assertFalse(s.dropbox.isSignedIn)
    }

    @Test
    fun aPickedFolderIsSavedAndArtOrTheFallbackShows() {
        // The stub provider is registered under its authority so that the tree URI resolves.
        Robolectric.setupContentProvider(DocumentsStub::class.java, DocumentsStub.AUTHORITY)
        DocumentsStub.root = File(app.filesDir, "Phone Music").apply { mkdirs(); File(this, "tune.mp3").writeText("x") }
        val c = open()
        val a = c.get()
        a.tap(app.getString(R.string.local_folder))
        a.tap(app.getString(R.string.pick_folder))
        // pick_folder asks for ACTION_OPEN_DOCUMENT_TREE; the test answers RESULT_OK with the
        // stub's tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).nextStartedActivityForResult.intent.action)
        shadowOf(a).receiveResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, Intent().setData(DocumentsStub.tree))
        waitFor { loaded(a) }
        assertEquals(DocumentsStub.tree, DocFolder.tree(app))
        // The folder level puts change_folder first, then the tracks without their file extension.
        assertEquals(listOf(app.getString(R.string.change_folder), "tune"), a.titles())

        a.back()
        a.tap("Albums")
        // getView is called for each row to get its icon; the first album has art and gets a
        // BitmapDrawable once it loads, while the second has none and keeps ic_folder.
        val icons = a.rows().indices.map { a.list().adapter.getView(it, null, a.list()).findViewById<ImageView>(R.id.rowIcon) }
        waitFor { icons[0].drawable is BitmapDrawable }
        assertEquals(R.drawable.ic_folder, shadowOf(icons[1].drawable).createdFromResId)
    }
}
