package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.os.SystemClock
import java.net.URL
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a list of photos from a web folder listing or a JSON listing over
 * HTTP(S) and serves them as downscaled JPEG bytes.
 *
 * Display order is shuffled; when the list holds both poetry images (a file
 * name starting "matla-"/"maqta-") and other photos, the two alternate.
 */
object PhotoSource {

    private const val PREFS = "photos"
    private const val LIST_MAX_AGE_MS = 60_000L
    private const val CACHE = 6
    private const val EXTENSIONS = "jpe?g|jfif|png|webp|avif|heic|heif|gif|bmp"

    // Encoded JPEGs keyed by width and URL; the least recently used entry is
    // evicted once more than CACHE are held.
    private val cache = object : LinkedHashMap<String, ByteArray>(CACHE, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?) = size > CACHE
    }

    fun address(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("url", "") ?: ""

    fun intervalS(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("interval", 8)

    fun save(context: Context, url: String, intervalS: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", url.trim())
            .putInt("interval", intervalS.coerceIn(2, 600))
            .apply()
        // Zero marks the list stale, and the cache is cleared because its keys refer to the old
        // address.
        listedAt = 0L
        synchronized(cache) { cache.clear() }
        version++
        // Re-read the folder in the background.
        Thread { try { refresh(context) } catch (e: Exception) {} }.start()
    }

    /** Current state; starts a background relist when the list is stale.
     * Never blocks. */
    fun stateJson(context: Context): JSONObject {
        if (address(context).isNotEmpty() && SystemClock.elapsedRealtime() - listedAt > LIST_MAX_AGE_MS && listedAt >= 0L) {
            // Stamping listedAt before starting the thread stops further calls in the next minute
            // from starting more relists.
            listedAt = SystemClock.elapsedRealtime()
            Thread { try { refresh(context) } catch (e: Exception) {} }.start()
        }
        return JSONObject()
            .put("count", list.size)
            .put("interval", intervalS(context))
            .put("version", version)
            .put("url", address(context))
    }

    /** Like [stateJson] plus the last error, if any. Refreshes synchronously
     * when the list is empty or the address changed. */
    fun infoJson(context: Context): JSONObject {
        if (list.isEmpty() || listedFrom != address(context)) refresh(context)
        return JSONObject()
            .put("ok", true)
            .put("count", list.size)
            .put("interval", intervalS(context))
            .put("version", version)
            .apply { lastError?.let { put("error", it) } }
    }

    /** Message of the last refresh problem, or null. */
    @Volatile var lastError: String? = null
        private set

    /** (Re)read the folder at the saved address into [list]. */
    @Synchronized
    fun refresh(context: Context) {
        val base = address(context)
        if (base.isEmpty()) {
            if (list.isNotEmpty()) { list = emptyList(); version++ }
            lastError = null
            return
        }
        try {
            val page = fetchText(base)
            val found = parse(page.body, page.type).mapNotNull {
                // Links are resolved against the final URL after redirects; entries that can't
                // form a URL are dropped.
                try { URL(page.url, it.trim()).toString() } catch (e: Exception) { null }
            }.distinct()
            // version only changes when the list or its source changes, so clients can compare it
            // to spot a new list.
            if (found != list || listedFrom != base) { list = found; version++ }
            listedFrom = base
            lastError = if (found.isEmpty()) "No pictures found at $base" else null
        } catch (e: Exception) {
            lastError = "Could not read $base: ${e.message ?: e.javaClass.simpleName}"
        }
        // Also stamped after a failure, so the old list stays and a retry waits LIST_MAX_AGE_MS.
        listedAt = SystemClock.elapsedRealtime()
    }

    @Volatile private var list: List<String> = emptyList()
    @Volatile private var listedFrom = ""
    @Volatile private var listedAt = 0L
    @Volatile var version = 0
        private set

    /** Parse a JSON listing (a bare array, or one under "images", "photos",
     * "files" or "items") or an HTML listing. For HTML, href links ending in a
     * photo extension are taken first; if there are none, href and src both.
     * Paths under /icons/ are skipped. */
    private fun parse(body: String, type: String): List<String> {
        val t = body.trimStart()
        if (t.startsWith("[") || t.startsWith("{") || "json" in type) {
            try {
                val arr = when {
                    t.startsWith("[") -> JSONArray(t)
                    else -> JSONObject(t).let { it.optJSONArray("images")
                        ?: it.optJSONArray("photos") ?: it.optJSONArray("files") ?: it.optJSONArray("items") }
                }
                // A JSON array yields strings, or an object's url, then src, then name; entries
                // with none are dropped. A parse failure falls through to the HTML patterns.
                if (arr != null) return (0 until arr.length()).mapNotNull {
                    when (val v = arr.get(it)) {
                        is String -> v
                        is JSONObject -> v.optString("url").ifEmpty { v.optString("src").ifEmpty { v.optString("name") } }.ifEmpty { null }
                        else -> null
                    }
                }
            } catch (e: Exception) {
            }
        }
        val EXT = "(?:$EXTENSIONS)"
        // The path may not hold '#' or '?', but a query after the extension is allowed.
        val href = Regex("""href\s*=\s*["']([^"'#?]+\.$EXT)(?:\?[^"']*)?["']""", RegexOption.IGNORE_CASE)
        val hrefs = href.findAll(body).map { it.groupValues[1] }
            .filterNot { it.startsWith("/icons/") }.toList()
        if (hrefs.isNotEmpty()) return hrefs
        val gen = Regex("""(?:href|src)\s*=\s*["']([^"'#?]+\.$EXT)(?:\?[^"']*)?["']""", RegexOption.IGNORE_CASE)
        return gen.findAll(body).map { it.groupValues[1] }
            .filterNot { it.startsWith("/icons/") }.toList()
    }

    // ── Shuffle and poetry ────────────────────────────────────────────────
    // Display order is shuffled per round, seeded with a salt chosen once per
    // process. When the list has both poetry images (a file name starting
    // matla-/maqta-, optionally prefixed zauq-) and other photos, even indices
    // show photos and odd indices poetry; otherwise the whole list is shuffled.

    private val salt = java.util.Random().nextLong()

    private val POETRY = Regex("""(^|/)(zauq-)?(matla|maqta)-[^/]*$""", RegexOption.IGNORE_CASE)

    /** A permutation of [0..n), fixed for this round; by [round]: a new order
     * after exhausting the round, but identical within the round. */
    private fun shuffled(i: Int, n: Int): Int {
        // floorDiv/floorMod keep negative indices valid: with n = 5, i = 7 is round 1, slot 2, and
        // i = -1 is round -1, slot 4.
        val round = Math.floorDiv(i, n)
        val order = (0 until n).toMutableList()
        // The seed mixes the per-process salt, the round and n, so a given index maps to the same
        // picture all round, and a list of a new length gets a new order.
        java.util.Collections.shuffle(order, java.util.Random(salt * 31 + round * 1000003L + n))
        return order[Math.floorMod(i, n)]
    }

    private fun pick(all: List<String>, i: Int): String {
        val poetry = all.filter { POETRY.containsMatchIn(it) }
        val rest = all.filterNot { POETRY.containsMatchIn(it) }
        // With only one kind present, the plain shuffle over the whole list applies.
        if (poetry.isEmpty() || rest.isEmpty()) return all[shuffled(i, all.size)]
        // Even i takes photos and odd i poetry; each half is shuffled by i / 2, so i = 5 is slot 2
        // of the poetry order.
        val set = if (Math.floorMod(i, 2) == 0) rest else poetry
        return set[shuffled(Math.floorDiv(i, 2), set.size)]
    }

    /** JPEG bytes for picture [i], at most [maxW] wide (clamped to 320..2560);
     * null when nothing is listed or the image can't be decoded. */
    fun image(context: Context, i: Int, maxW: Int): ByteArray? {
        if (list.isEmpty()) refresh(context)
        val all = list
        if (all.isEmpty()) return null
        val url = pick(all, i)
        val w = maxW.coerceIn(320, 2560)
        // Width is part of the key, since the same URL is encoded differently per width.
        val key = "$w|$url"
        synchronized(cache) { cache[key] }?.let { return it }

        val raw = fetchBytes(url)
        val bmp = decode(raw, w) ?: return null
        val scaled = if (bmp.width <= w) bmp else {
            // Long keeps the product from overflowing: 4000x3000 at w = 1280 gives 960.
            val h = (bmp.height.toLong() * w / bmp.width).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bmp, w, h, true)
        }
        val out = java.io.ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        if (scaled !== bmp) scaled.recycle()
        bmp.recycle()
        val bytes = out.toByteArray()
        synchronized(cache) { cache[key] = bytes }
        return bytes
    }

    private fun decode(raw: ByteArray, w: Int): Bitmap? {
        // ImageDecoder downsamples while decoding; BitmapFactory is the
        // fallback when it is unavailable or fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val source = ImageDecoder.createSource(ByteBuffer.wrap(raw))
                return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    // Decoding to twice w caps memory and leaves the last step to
                    // createScaledBitmap: 4000 wide at w = 1000 decodes at 2000.
                    if (info.size.width > w * 2) {
                        val h = (info.size.height.toLong() * (w * 2) / info.size.width)
                            .toInt().coerceAtLeast(1)
                        decoder.setTargetSize(w * 2, h)
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Sample down by powers of two while the result stays at least w wide.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
        var sample = 1
        // 4000 wide at w = 1000 gives sample 4, which is 1000 wide. If the bounds pass fails,
        // outWidth is -1 and sample stays 1.
        while (opts.outWidth / (sample * 2) >= w) sample *= 2
        return BitmapFactory.decodeByteArray(raw, 0, raw.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private class Page(val url: URL, val type: String, val body: String)

    private fun open(url: String): java.net.HttpURLConnection =
        (URL(url).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "myCarConnect")
        }

    private fun fetchText(url: String): Page {
        val c = open(url)
        try {
            if (c.responseCode !in 200..299) throw java.io.IOException("HTTP ${c.responseCode}")
            val body = c.inputStream.bufferedReader().use { it.readText() }
            // c.url is the address after redirects, used as the base for relative links.
            return Page(c.url, c.contentType ?: "", body)
        } finally { c.disconnect() }
    }

    private fun fetchBytes(url: String): ByteArray {
        val c = open(url)
        try {
            if (c.responseCode !in 200..299) throw java.io.IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }
}
