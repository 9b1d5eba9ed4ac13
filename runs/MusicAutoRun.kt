package runs

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import com.obtevan.myandroidauto.addSongs
import com.obtevan.myandroidauto.music.MusicService
import com.obtevan.myandroidauto.waitFor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.MediaHost
import stubs.MediaHost.await
import stubs.Stubs

/**
 * The Android Auto media app in the host's stand-in (a media3 MediaBrowser, stubs/MediaHost):
 * MusicService over the MediaStore stand-in's four songs and the radio feed stand-in. Prints the
 * browse tree, then what plays after a song and after the radio are chosen, and writes the same
 * to target/music-auto-run.txt.
 */
@RunWith(RobolectricTestRunner::class)
class MusicAutoRun {
    private val out = StringBuilder()

    @Test
    fun run() {
        Stubs.start()
        addSongs()
        val browser = MediaHost.connect(Robolectric.setupService(MusicService::class.java))
        val root = browser.getLibraryRoot(null).await().value!!
        say("The browse tree:")
        tree(browser, root, 0)

        val song = browser.getChildren("album/1", 0, 100, null).await().value!![1]
        browser.setMediaItem(song)
        waitFor { browser.mediaItemCount > 1 }
        say("\nChose ${song.mediaMetadata.title}: the queue is " +
            (0 until browser.mediaItemCount).joinToString { browser.getMediaItemAt(it).mediaMetadata.title.toString() } +
            ", playing item ${browser.currentMediaItemIndex + 1}")

        val radio = browser.getChildren(MusicService.RADIO_FOLDER_ID, 0, 1, null).await().value!![0]
        browser.setMediaItem(radio)
        waitFor { browser.currentMediaItem!!.localConfiguration != null }
        val now = browser.currentMediaItem!!
        say("Chose ${radio.mediaMetadata.title}: the station's track ${now.mediaMetadata.title} by " +
            "${now.mediaMetadata.artist} (${now.localConfiguration!!.uri}) from ${browser.currentPosition / 1000} s")

        val file = File("target/music-auto-run.txt").apply { writeText(out.toString()) }
        println("MusicAutoRun -> ${file.absolutePath}")
    }

    private fun tree(browser: MediaBrowser, item: MediaItem, depth: Int) {
        val m = item.mediaMetadata
        say("  ".repeat(depth) + "${m.title}" + (m.subtitle ?: m.artist)?.let { " · $it" }.orEmpty() +
            "  [${item.mediaId}]" + if (m.isPlayable == true) " ▶" else "")
        if (m.isBrowsable == true) browser.getChildren(item.mediaId, 0, 100, null).await().value!!
            .forEach { tree(browser, it, depth + 1) }
    }

    private fun say(line: String) { println(line); out.appendLine(line) }
}
