package com.obtevan.myandroidauto.carlink

import com.obtevan.myandroidauto.music.Song
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

/** Orders album groups by the album name of their first song, ignoring case. */
class CarSessionBrowseAlbumsByName<T> : Comparator<T> {
    /**
     * Throws if a group is empty or its first element is not a Song.
     */
    override fun compare(a: T, b: T): Int {
        // Lowercasing with Locale.ROOT keeps the order the same on any device locale.
        return compareValues(
            ((a as List<*>)[0] as Song).album.lowercase(Locale.ROOT),
            ((b as List<*>)[0] as Song).album.lowercase(Locale.ROOT),
        )
    }
}
