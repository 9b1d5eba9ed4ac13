/*
 * Checks that RadioStation.nowPlaying maps the time since RadioFeedStub.onAirSince onto the feed's
 * playlist. It gives the track and offset for the current moment, and null once the playlist is
 * empty.
 */
package com.obtevan.myandroidauto.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.RadioFeedStub
import stubs.Stubs

class RadioStationTest {
    @Test
    fun nowPlayingFollowsTheClockAndIsNullOffAir() {
        Stubs.start()
        // Three seconds on air lands 3 s into the first track. The upper bound leaves time for the
        // feed request.
        RadioFeedStub.onAirSince = System.currentTimeMillis() - 3_000
        val first = RadioStation.nowPlaying()!!
        assertEquals("Morning Tone", first.title)
        assertEquals("https://radio-feed.example/my-radio/files/t1.wav", first.fileUrl)
        assertTrue(first.positionMs.toString(), first.positionMs in 3_000..5_000)
        Thread.sleep(300)
        // The position is worked out from the clock on every call, so it grows between calls.
        assertTrue(RadioStation.nowPlaying()!!.positionMs > first.positionMs)

        RadioFeedStub.onAirSince = System.currentTimeMillis() - 21_000   // 1 s into the second track
        val second = RadioStation.nowPlaying()!!
        // Twenty-one seconds is past the 20 s first track, giving t2, which lasts 15 s.
        assertEquals("t2" to 15, second.id to second.durationSec)
        assertTrue(second.positionMs in 1_000..3_000)

        val playlist = RadioFeedStub.playlist.toList()
        RadioFeedStub.playlist.clear()
        // The finally block puts the playlist back for other tests.
        try { assertNull(RadioStation.nowPlaying()) } finally { RadioFeedStub.playlist += playlist }
    }
}
