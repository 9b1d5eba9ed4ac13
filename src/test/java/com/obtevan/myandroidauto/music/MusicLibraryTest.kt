/*
 * Checks that MusicLibrary.songs reads audio rows through MediaStoreStub, registered for the
 * "media" authority. It returns nothing until the permission is granted and skips rows not marked
 * as music. It fills blank, unknown and null tags with placeholders and sorts by the raw title,
 * ignoring case.
 */
package com.obtevan.myandroidauto.music

import android.content.ContentValues
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreStub

@RunWith(RobolectricTestRunner::class)
class MusicLibraryTest {
    @Test
    fun songsComeFromMediaStoreWithUnknownTagsFilledAndNeedThePermission() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        // is_music defaults to 1. The ringtone row passes 0 to be filtered out.
        fun add(title: String?, artist: String?, album: String?, music: Int = 1) = app.contentResolver.insert(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("title", title); put("artist", artist); put("album", album)
                put("album_id", 7); put("duration", 1000); put("is_music", music)
            })
        add("zebra", "Band", "First")
        // A blank title, MediaStore.UNKNOWN_STRING and null each become their Unknown placeholder.
        add(" ", MediaStore.UNKNOWN_STRING, null)
        add("Alpha", "", "Second")
        add("Ringtone", "Phone", "Sounds", music = 0)

        // Without the permission the result is an empty list rather than an exception.
        assertEquals(emptyList<Song>(), MusicLibrary.songs(app))
        shadowOf(app).grantPermissions(MusicLibrary.permission)
        val songs = MusicLibrary.songs(app)   // by raw title, case ignored; no ringtone
        // Sorting uses the raw title " ", which orders before "Alpha". "zebra" stays last because
        // case is ignored.
        assertEquals(listOf("Unknown title", "Alpha", "zebra"), songs.map { it.title })
        assertEquals(listOf("Unknown artist", "Unknown artist", "Band"), songs.map { it.artist })
        assertEquals(listOf("Unknown album", "Second", "First"), songs.map { it.album })
    }
}
