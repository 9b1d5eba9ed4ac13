package com.obtevan.myandroidauto.carlink

import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

/** Orders map entries (an artist and its songs) by their key, ignoring case. */
class CarSessionBrowseArtistsByName<T> : Comparator<T> {
    /**
     * Every key must be a non-null String, or the cast throws.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(
            ((a as Map.Entry<*, *>).key as String).lowercase(Locale.ROOT),
            ((b as Map.Entry<*, *>).key as String).lowercase(Locale.ROOT),
        )
    }
}
