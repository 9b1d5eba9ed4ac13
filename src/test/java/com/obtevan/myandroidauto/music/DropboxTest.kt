/*
 * Tests Dropbox against DropboxStub: the browser sign-in round trip through DropboxAuthActivity,
 * listing and searching audio, keeping folders on the device, caching temporary links, and text
 * upload and download across a token refresh. The two helpers chain together. browse asks for the
 * sign-in page without following redirects and returns the Location it sends back. redirect hands
 * that Uri to the activity and returns the toast it showed. up starts the stubs and empties
 * DropboxStub.root, so files from one test never reach another.
 */
package com.obtevan.myandroidauto.music

import android.content.Intent
import android.net.Uri
import com.obtevan.myandroidauto.DropboxAuthActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.DropboxStub
import stubs.Stubs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DropboxTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests read the access token from these preferences and force its expiry through the same
     * file.
     */
    private val prefs = app.getSharedPreferences("dropbox", 0)

    @Before
    fun up() {
        Stubs.start()
        // Deleting and recreating the root gives every test an empty account with its folder in
        // place.
        DropboxStub.root.deleteRecursively()
        DropboxStub.root.mkdirs()
    }

    /** Opens the sign-in page as the browser does and returns where it sends the user back. */
    private fun browse(url: String): Uri =
        Uri.parse((URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location"))

    /** Hands a redirect to the app as the browser does; the toast it shows. */
    private fun redirect(to: Uri): String {
        val activity = Robolectric.buildActivity(DropboxAuthActivity::class.java, Intent(Intent.ACTION_VIEW, to)).setup().get()
        // The toast is read only after the activity finishes, so it belongs to this redirect.
        waitFor { activity.isFinishing }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun signInThroughTheBrowserRedirect() {
        val dropbox = Dropbox(app)
        assertEquals("Signed in to Dropbox as Stub Driver", redirect(browse(dropbox.signInUrl())))
        assertTrue(dropbox.isSignedIn)
        assertEquals("Stub Driver", dropbox.accountName)
        // An error parameter's description becomes the toast. A redirect with no parameters gets
        // the generic failure string.
        assertEquals("Access denied", redirect(Uri.parse("mycarconnect://dropbox?error=access_denied&error_description=Access+denied")))
        assertEquals(app.getString(R.string.dropbox_signin_failed), redirect(Uri.parse("mycarconnect://dropbox")))
        // The sign-in started above has already been completed, so a bare code with no pending
        // sign-in is refused.
        assertEquals("Sign-in was not started", redirect(Uri.parse("mycarconnect://dropbox?code=abc")))
    }

    @Test
    fun filesListSearchKeepLinksAndText() {
        fun put(path: String, text: String = "x") = File(DropboxStub.root, path).apply { parentFile!!.mkdirs(); writeText(text) }
        // Each file holds its own name as text, so a local copy can be traced to its source.
        listOf("01 Start.mp3", "02 Middle.MP3", "cover.jpg", "Bonus/03 End.ogg", "notes", "04 Last.flac").forEach { put("Music/Road Trip/$it", it) }
        put("Other/05 Start Again.mp3")
        val d = Dropbox(app)
        redirect(browse(d.signInUrl()))

        // Paths are passed lower-case, the form search returns them in.
        val trip = "/music/road trip"
        // Folders come first, then audio files only; the upper-case .MP3 still counts, while
        // cover.jpg, notes and Bonus's contents are left out.
        assertEquals(listOf("Bonus", "01 Start.mp3", "02 Middle.MP3", "04 Last.flac"), d.list(trip).map { it.name })
        d.homePath = "/music"
        // The /other file also matches "start" but lies outside homePath, so it is not found.
        assertEquals(listOf("$trip/01 start.mp3"), d.search("start", d.homePath).map { it.path })

        // Only the three audio files directly in the folder are kept, not Bonus/03 End.ogg; a
        // second call finds nothing new to keep.
        assertEquals(3, d.keepFolder(trip))
        assertEquals(3, d.keptCount(trip))
        assertEquals("01 Start.mp3", d.localFile("$trip/01 start.mp3").readText())
        assertEquals(0, d.keepFolder(trip))
        d.unkeepFolder(trip)
        assertTrue(d.keptCount(trip) == 0 && !d.isKept("$trip/01 start.mp3"))

        // Clearing calls makes the count below cover only these two link requests.
        DropboxStub.calls.clear()
        val other = "/other/05 start again.mp3"
        val link = d.temporaryLink(other)
        assertEquals(link, d.temporaryLink(other))
        assertEquals(1, DropboxStub.calls["files/get_temporary_link"])
        @Suppress("UNCHECKED_CAST")
        val links = Dropbox::class.java.getDeclaredField("links").apply { isAccessible = true }.get(d) as HashMap<String, Pair<String, Long>>
        // Putting 0 beside the cached link makes the entry stale, so the next call fetches a
        // different link.
        links[other] = link to 0L
        assertNotEquals(link, d.temporaryLink(other))

        assertNull(d.downloadText("/trips.json"))
        d.uploadText("/trips.json", "[1]")
        val token = prefs.getString("access", null)
        // An expiry of 0 forces the download to refresh the access token first.
        prefs.edit().putLong("expires", 0).apply()
        assertEquals("[1]", d.downloadText("/trips.json"))
        assertNotEquals(token, prefs.getString("access", null))
    }
}
