/*
 * Holds one MediaStore audio row and builds content URIs from its ids: the track URI from id, and
 * the album-art URI from albumId.
 */
package com.obtevan.myandroidauto.music

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

/** A track read from the device's MediaStore. */
data class Song(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val albumId: Long,
    val durationMs: Long,
) {
    /**
     * Recomputed on every access; it is not cached.
     */
    val uri: Uri
        get() = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)

    val artworkUri: Uri
        get() = ContentUris.withAppendedId(ALBUM_ART_URI, albumId)

    private companion object {
        val ALBUM_ART_URI: Uri = Uri.parse("content://media/external/audio/albumart")
    }
}
