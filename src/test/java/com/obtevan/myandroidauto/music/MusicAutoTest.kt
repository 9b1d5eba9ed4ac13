/*
 * Drives MusicService through a MediaBrowser in the same way the car host does. It browses the
 * root, songs and albums, plays from an album, drops stale items, and turns the live radio item
 * into the track on air. The library comes from addSongs and the radio from RadioFeedStub's
 * timing. titles fetches up to 100 children of a node as their titles.
 */
package com.obtevan.myandroidauto.music

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import com.obtevan.myandroidauto.addSongs
import com.obtevan.myandroidauto.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.MediaHost
import stubs.MediaHost.await
import stubs.RadioFeedStub
import stubs.Stubs
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class MusicAutoTest {
    private fun MediaBrowser.titles(id: String) =
        getChildren(id, 0, 100, null).await().value!!.map { it.mediaMetadata.title.toString() }

    @Test
    fun browsePlayAFolderAndFollowTheStation() {
        Stubs.start()
        addSongs()
        val service = Robolectric.setupService(MusicService::class.java)
        val browser = MediaHost.connect(service)
        assertEquals(MusicService.ROOT_ID, browser.getLibraryRoot(null).await().value!!.mediaId)
        assertEquals(listOf("Radio", "Songs", "Albums", "Artists"), browser.titles(MusicService.ROOT_ID))
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), browser.titles("songs"))
        assertEquals(listOf("Road", "Solo Album"), browser.titles("albums"))
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), browser.titles("album/1"))

        val road = browser.getChildren("album/1", 0, 100, null).await().value!!
        browser.setMediaItem(road[1], 1_000)                                // resumed at its saved position
        // One album item expands into the whole album, with the chosen song at index 1.
        waitFor { browser.mediaItemCount == 3 }
        assertEquals(1 to "album/1|2", browser.currentMediaItemIndex to browser.currentMediaItem!!.mediaId)
        // The range leaves room for playback moving past the requested 1000 ms.
        assertTrue(browser.currentPosition.toString(), browser.currentPosition in 1_000..1_999)
        // A song gone from the library is dropped, and the start moves down with the rest.
        browser.setMediaItems(listOf(MediaItem.Builder().setMediaId("album/1|99").build(), road[0], road[2]), 2, 0)
        waitFor { browser.mediaItemCount == 2 }
        // Start index 2 pointed at road[2]. Removing the unknown item at 0 moves it to index 1,
        // mediaId album/1|3.
        assertEquals(1 to "album/1|3", browser.currentMediaItemIndex to browser.currentMediaItem!!.mediaId)

        RadioFeedStub.onAirSince = System.currentTimeMillis() - 18_000       // 2 s before the second track
        val radio = browser.getChildren(MusicService.RADIO_FOLDER_ID, 0, 1, null).await().value!!.single()
        assertEquals("Live radio", radio.mediaMetadata.title.toString())
        browser.setMediaItem(radio)
        // The placeholder is swapped for the track on air, seeked to how far into it the station
        // is.
        waitFor { browser.currentMediaItem!!.mediaMetadata.title.toString() != "Live radio" }
        assertEquals("Morning Tone", browser.currentMediaItem!!.mediaMetadata.title.toString())
        // Eighteen seconds since going on air puts playback about 18 s into the first track.
        assertTrue(browser.currentPosition.toString(), browser.currentPosition in 18_000..20_000)

        val session = service.sessions.single()                              // the request as the host's arrives
        val playlist = RadioFeedStub.playlist.toList()
        // An empty playlist puts the station off air. The finally block restores it, because
        // RadioFeedStub's state is shared with other tests.
        RadioFeedStub.playlist.clear()
        try {
            val request = service.LibraryCallback().onSetMediaItems(session, session.connectedControllers[0], mutableListOf(radio), 0, 0)
            // The callback's future fails, and ExecutionException wraps the reason as its cause.
            assertEquals("The station is off air", assertThrows(ExecutionException::class.java) { request.await() }.cause!!.message)
        } finally { RadioFeedStub.playlist += playlist }
    }
}
