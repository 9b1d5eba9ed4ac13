package com.obtevan.myandroidauto

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import androidx.annotation.DrawableRes

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Shared, lightweight album-art loader built on framework APIs:
 *
 * * a single bounded in-memory cache;
 * * two worker threads, so a fast scroll does not spawn a burst of network requests;
 * * failure is remembered for the session so rebinding does not repeatedly hit a missing URL or
 *   server;
 * * decoded bitmaps are sampled down towards [Tuning.artMaxPx] rather than retaining full-size
 *   covers.
 */
object ArtLoader {
    private val cache = LruCache<String, Bitmap>(Tuning.artCacheSize)
    private val missing = HashSet<String>()
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /** Load `url` into `view`, using `fallback` on null/failure; rebinding protects recycled rows. */
    fun load(view: ImageView, url: String?, @DrawableRes fallback: Int) {
        // The tag records the URL this view wants now. A late result for an older URL is still
        // cached but never shown.
        view.tag = url
        if (url.isNullOrEmpty() || synchronized(missing) { url in missing }) {
            view.setImageResource(fallback)
            return
        }
        cache.get(url)?.let {
            view.setImageBitmap(it)
            return
        }
        // The fallback is shown during loading, so a recycled row never keeps the previous row's
        // image.
        view.setImageResource(fallback)
        pool.execute { loadInBackground(url, view) }
    }

    private fun loadInBackground(url: String, view: ImageView) {
        val bitmap = fetch(url)
        main.post { deliver(bitmap, url, view) }
    }

    private fun fetch(url: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 10_000
            }
            // A non-2xx response returns null, which marks the URL missing for the session.
            if (connection.responseCode !in 200..299) return null
            val bytes = connection.inputStream.use { it.readBytes() }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This bounds-only pass reads dimensions without allocating pixels. If the bytes are
            // undecodable, the sample stays 1 and the real decode returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            val sourceSize = max(bounds.outWidth, bounds.outHeight)
            // Halves while the result stays at or above artMaxPx. For example, a 2000 px cover
            // with a 300 px limit gives 1000 and 500, then 250 fails, so the sample is 4 (500 px).
            while (sourceSize / (sample * 2) >= Tuning.artMaxPx) sample *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Tuning.bitmapConfig
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun deliver(bitmap: Bitmap?, url: String, view: ImageView) {
        // Any failure, including a timeout, is remembered. Only a new process retries that URL.
        if (bitmap == null) synchronized(missing) { missing.add(url) } else cache.put(url, bitmap)
        if (view.tag == url && bitmap != null) view.setImageBitmap(bitmap)
    }
}
