package com.obtevan.myandroidauto

import android.graphics.Bitmap

/**
 * Cache and bitmap tuning knobs that can be lowered at startup on a weak head unit.
 * Defaults: 1024px art, 60 art entries, 200 tiles, ARGB_8888.
 */
object Tuning {
    /**
     * Volatile, so values changed by forSlowUnit() are visible to threads that read them
     * afterwards.
     */
    @Volatile var artMaxPx: Int = 1024              // max album-art px (downsampled to this)
    @Volatile var artCacheSize: Int = 60            // art cache entries
    @Volatile var tileCacheSize: Int = 200          // map tile cache entries
    @Volatile var bitmapConfig: Bitmap.Config = Bitmap.Config.ARGB_8888  // use RGB_565 to halve memory on tiny units

    /** Smaller caches and 16-bit bitmaps for a slow, low-memory unit. */
    fun forSlowUnit() {
        artMaxPx = 512
        artCacheSize = 30
        tileCacheSize = 110
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. A full 1024x1024 ARGB_8888
        // bitmap takes 4 MiB; 512x512 RGB_565 takes 512 KiB.
        bitmapConfig = Bitmap.Config.RGB_565
    }
}
