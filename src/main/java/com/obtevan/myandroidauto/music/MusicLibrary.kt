/*
 * Picks the audio-read permission that matches the SDK level, checks whether it is granted, and
 * queries MediaStore for music rows sorted by title, ignoring case. Each row becomes a Song, with
 * localized fallbacks for missing text. Callers should request permission before calling songs.
 */
package com.obtevan.myandroidauto.music

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.core.R

/** Reads the phone's real songs from MediaStore.
 *  Needs READ_MEDIA_AUDIO (33+) or READ_EXTERNAL_STORAGE (<33). */
object MusicLibrary {

    /**
     * Chosen once, when the object is initialized. API 33 and above get the audio-specific
     * permission.
     */
    val permission: String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun songs(context: Context): List<Song> {
        // An empty result can therefore mean either that the permission is missing or that there
        // is no music.
        if (!hasPermission(context)) return emptyList()

        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
        )
        // Drops rows whose music flag is zero.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        val order = "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC"

        val out = mutableListOf<Song>()
        // A null cursor skips the block and returns an empty list. The use call closes the cursor.
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, order
        )?.use { c ->
            // Column indices follow the projection order.
            while (c.moveToNext()) {
                // The title falls back only on null or blank. Unlike artist and album,
                // MediaStore's unknown marker is kept as the title.
                out += Song(
                    id = c.getLong(0),
                    title = c.getString(1)?.ifBlank { context.getString(R.string.unknown_title) }
                        ?: context.getString(R.string.unknown_title),
                    artist = orUnknown(c.getString(2), context.getString(R.string.unknown_artist)),
                    album = orUnknown(c.getString(3), context.getString(R.string.unknown_album)),
                    albumId = c.getLong(4),
                    durationMs = c.getLong(5),
                )
            }
        }
        return out
    }

    /**
     * Null, blank, or MediaStore's unknown placeholder all count as missing.
     */
    private fun orUnknown(value: String?, fallback: String): String =
        if (value.isNullOrBlank() || value == MediaStore.UNKNOWN_STRING) fallback else value
}
