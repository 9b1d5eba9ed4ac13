package com.obtevan.myandroidauto

import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore
import com.obtevan.myandroidauto.music.MusicLibrary
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreStub
import java.time.Duration

/** Runs the main looper's due tasks until [done] holds (background work posts back through it). */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out waiting", System.currentTimeMillis() < until)
        Thread.sleep(20)
    }
}

/** Moves the clock on (a phone's uptime is long past boot; timeouts run out). */
fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The MediaStore stand-in with four songs, music access granted: album 1 "Road" (Alpha, Bravo,
 *  Charlie by Band) and album 2 "Solo Album" (Delta by Solo). Their ids, in title order. */
fun addSongs(): List<Long> {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
    shadowOf(app).grantPermissions(MusicLibrary.permission)
    return listOf(Triple("Alpha", "Band", 1), Triple("Bravo", "Band", 1), Triple("Charlie", "Band", 1), Triple("Delta", "Solo", 2)).map { (t, a, album) ->
        app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("title", t); put("artist", a); put("album", if (album == 1) "Road" else "Solo Album")
            put("album_id", album); put("duration", 180_000); put("is_music", 1)
        })!!.lastPathSegment!!.toLong()
    }
}
