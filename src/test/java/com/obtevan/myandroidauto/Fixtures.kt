package com.obtevan.myandroidauto

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.obtevan.myandroidauto.music.MusicLibrary
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreStub
import stubs.Stubs
import java.io.File
import java.time.Duration

/** Runs the main looper, its clock keeping pace with real time, until [done] holds (background
 *  work posts back through it). */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out waiting", System.currentTimeMillis() < until)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Runs [block] as a request from the car does: off the main thread, which keeps running. */
fun <T> offMain(block: () -> T): T = Io.run(block).also { f -> waitFor(20_000) { f.isDone } }.get()

/** Moves the clock on (a phone's uptime is long past boot; timeouts run out). */
fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The MediaStore stand-in with four songs (2 s tone files), music access granted: album 1 "Road"
 *  (Alpha, Bravo, Charlie by Band; with cover art) and album 2 "Solo Album" (Delta by Solo).
 *  Their ids, in title order. */
fun addSongs(): List<Long> {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
    shadowOf(app).grantPermissions(MusicLibrary.permission)
    val cover = File(app.filesDir, "cover.png").apply { writeBytes(Stubs.image(0x3366CC, 64)) }
    app.contentResolver.insert(Uri.parse("content://media/external/audio/albumart"),
        ContentValues().apply { put("album_id", 1); put("_data", cover.path) })
    return listOf(Triple("Alpha", "Band", 1), Triple("Bravo", "Band", 1), Triple("Charlie", "Band", 1), Triple("Delta", "Solo", 2)).mapIndexed { i, (t, a, album) ->
        val file = File(app.filesDir, "$t.wav").apply { writeBytes(Stubs.wav(2, 300.0 + 100 * i)) }
        app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("title", t); put("artist", a); put("album", if (album == 1) "Road" else "Solo Album")
            put("album_id", album); put("duration", 2_000); put("is_music", 1); put("_data", file.path); put("mime_type", "audio/wav")
        })!!.lastPathSegment!!.toLong()
    }
}
