package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.Tuning
import com.obtevan.myandroidauto.onMain
import java.io.IOException
import kotlin.math.floor
import kotlin.math.pow

/**
 * The map drawing shared by [TileMapView] on the phone and [MapRenderer] on the car's surface:
 * OpenStreetMap tiles around [center] at [zoom], the route as a line broken where a new drive
 * begins, the destination pin, the location arrow turned by [bearing], and the attribution.
 *
 * Tiles are fetched off the main thread into a cache of [Tuning.tileCacheSize] tiles; [redraw]
 * runs on the main thread when one arrives, and a while after one fails, which is not remembered,
 * so that drawing asks for it again.
 */
class MapPainter(private val context: Context, private val redraw: () -> Unit) {
    var center = LatLng(0.0, 0.0)
    var zoom = 15
    var bearing: Float? = null
    var location: LatLng? = null
    var destination: LatLng? = null
    var route: List<LatLng>? = null

    /** Indices into [route] where a new drive begins: no line joins it to the point before. */
    var parts: List<Int> = emptyList()

    private val tiles = LruCache<String, Bitmap>(Tuning.tileCacheSize)
    private val loading = HashSet<String>()
    private val main = Handler(Looper.getMainLooper())
    private val dp = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Draws the map on [canvas], [width] by [height] pixels, with [center] in the middle of [area]. */
    fun draw(canvas: Canvas, width: Int, height: Int, area: Rect) {
        val left = Geo.worldX(center.lon, zoom) - area.exactCenterX()
        val top = Geo.worldY(center.lat, zoom) - area.exactCenterY()
        canvas.drawColor(BACKGROUND)
        val n = 1 shl zoom
        for (ty in tileIndex(top)..tileIndex(top + height)) {
            if (ty !in 0 until n) continue
            for (tx in tileIndex(left)..tileIndex(left + width)) {
                // Tiles repeat east and west of the world.
                val bitmap = tile("$zoom/${Math.floorMod(tx, n)}/$ty") ?: continue
                canvas.drawBitmap(bitmap, (tx * TILE - left).toFloat(), (ty * TILE - top).toFloat(), null)
            }
        }
        fun x(p: LatLng) = (Geo.worldX(p.lon, zoom) - left).toFloat()
        fun y(p: LatLng) = (Geo.worldY(p.lat, zoom) - top).toFloat()

        route?.let { points ->
            val starts = parts.toHashSet()
            val path = Path()
            points.forEachIndexed { i, p ->
                if (i == 0 || i in starts) path.moveTo(x(p), y(p)) else path.lineTo(x(p), y(p))
            }
            stroke(ROUTE, 6 * dp)
            canvas.drawPath(path, paint)
        }
        destination?.let { p ->
            // A teardrop with its point on the place.
            val path = Path().apply {
                moveTo(x(p), y(p))
                lineTo(x(p) - 7 * dp, y(p) - 18 * dp)
                lineTo(x(p) + 7 * dp, y(p) - 18 * dp)
                close()
                addCircle(x(p), y(p) - 20 * dp, 8 * dp, Path.Direction.CW)
            }
            fill(PIN)
            canvas.drawPath(path, paint)
        }
        location?.let { p ->
            // An arrow pointing up, turned clockwise by the bearing, outlined in white.
            val arrow = Path().apply {
                moveTo(0f, -14 * dp)
                lineTo(10 * dp, 11 * dp)
                lineTo(0f, 5 * dp)
                lineTo(-10 * dp, 11 * dp)
                close()
            }
            canvas.save()
            canvas.translate(x(p), y(p))
            canvas.rotate(bearing ?: 0f)
            stroke(OUTLINE, 4 * dp)
            canvas.drawPath(arrow, paint)
            fill(MARKER)
            canvas.drawPath(arrow, paint)
            canvas.restore()
        }

        val text = context.getString(R.string.map_attribution)
        fill(TEXT)
        paint.textSize = 11 * dp
        canvas.drawText(text, width - paint.measureText(text) - 4 * dp, height - 4 * dp, paint)
    }

    /** Centres [points] in [area] at the largest zoom that shows them all; without an area only centres. */
    fun fit(points: List<LatLng>, area: Rect) {
        if (points.isEmpty()) return
        val xs = points.map { Geo.worldX(it.lon, 0) }
        val ys = points.map { Geo.worldY(it.lat, 0) }
        center = LatLng(Geo.latFromWorldY((ys.min() + ys.max()) / 2, 0), Geo.lonFromWorldX((xs.min() + xs.max()) / 2, 0))
        if (area.isEmpty) return
        // The points fill at most [FILL] of the area, leaving room for the markers.
        zoom = (MAX_ZOOM downTo 0).firstOrNull { z ->
            val scale = 2.0.pow(z)
            (xs.max() - xs.min()) * scale <= area.width() * FILL && (ys.max() - ys.min()) * scale <= area.height() * FILL
        } ?: 0
    }

    /** Moves [center] by [dx], [dy] screen pixels at the current zoom. */
    fun panBy(dx: Float, dy: Float) {
        center = LatLng(
            Geo.latFromWorldY(Geo.worldY(center.lat, zoom) + dy, zoom),
            Geo.lonFromWorldX(Geo.worldX(center.lon, zoom) + dx, zoom),
        )
    }

    private fun tileIndex(worldPixel: Double) = floor(worldPixel / TILE).toInt()

    /** The cached tile [key] ("z/x/y"), or null while it is fetched. */
    private fun tile(key: String): Bitmap? {
        tiles.get(key)?.let { return it }
        if (loading.add(key)) Io.run { fetch(key) }.onMain(context) { bitmap, _ ->
            loading.remove(key)
            if (bitmap != null) {
                tiles.put(key, bitmap)
                redraw()
            } else {
                main.postDelayed({ redraw() }, RETRY_MS)
            }
        }
        return null
    }

    private fun fetch(key: String): Bitmap {
        val bytes = Http.bytes("https://tile.openstreetmap.org/$key.png")
        val options = BitmapFactory.Options().apply { inPreferredConfig = Tuning.bitmapConfig }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: throw IOException("tile $key is no image")
    }

    private fun fill(color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
    }

    private fun stroke(color: Int, width: Float) {
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = width
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
    }

    companion object {
        const val ROUTE = 0xFF3367D6.toInt()
        const val MARKER = 0xFFF57C00.toInt()
        const val PIN = 0xFFD32F2F.toInt()
        private const val OUTLINE = 0xFFFFFFFF.toInt()
        private const val TEXT = 0xFF404040.toInt()
        private const val BACKGROUND = 0xFFEEEEEE.toInt()
        private const val TILE = Geo.TILE_SIZE
        private const val MAX_ZOOM = 18
        private const val FILL = 0.9
        private const val RETRY_MS = 5_000L
    }
}
