package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes

import kotlin.math.sin

// Intro animation drawn over the dashboard: the car slides in, the name and subtitle fade up and
// a bar fills; then it fades out and removes itself. Tapping it starts the fade early. It is shown
// once per process.
class SplashView(context: Context, @DrawableRes carRes: Int, private val subtitle: String) : View(context) {
    companion object {
        const val NAME = "myCarConnect"
        private const val GOLD = 0xFFFFC857.toInt()   // subtitle and progress-bar accent
        const val FADE_MS = 450L
        const val SHOW_MS = 2600f                   // how long the intro plays before it leaves by itself

        @Volatile var shown = false

        /** Show the splash once over [root]; later calls are no-ops. */
        fun showOnce(root: ViewGroup, @DrawableRes carRes: Int, subtitle: String) {
            // The flag is set before the view is added and is never cleared, so every later call
            // in the same process returns here.
            if (shown) return; shown = true
            root.addView(SplashView(root.context, carRes, subtitle),
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * If decoding fails, car stays null: the bitmap is not drawn, and its height falls back to
     * 0.38 of the car width so the name and streaks still have a place.
     */
    private val car = try { BitmapFactory.decodeResource(resources, carRes) } catch (_: Throwable) { null }
    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val streak = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        letterSpacing = 0.02f
    }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = GOLD; textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        letterSpacing = 0.45f
    }
    private val rect = RectF()
    private var background: Shader? = null
    private var startedAt = 0L
    private var leavingAt = 0L

    init {
        // Together with the listener returning true, this consumes every touch, so nothing under
        // the splash gets taps while it is up.
        isClickable = true                                  // swallow touches while we're up
        // Only ACTION_UP starts the exit; returning true on ACTION_DOWN keeps the rest of the
        // gesture coming here.
        setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_UP) leave(); true }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Dark teal radial backdrop, brightest a little above the centre.
        background = RadialGradient(w / 2f, h * 0.42f, maxOf(w, h) * 0.75f,
            intArrayOf(0xFF0E4A44.toInt(), 0xFF082A2C.toInt(), 0xFF04090D.toInt()), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
    }

    /** Start the exit; the fade itself runs on the clock, not the touch. */
    fun leave() { if (leavingAt == 0L) leavingAt = SystemClock.uptimeMillis() }

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        // The clock starts at the first frame, not at construction, so time spent before attach
        // and layout does not shorten the intro.
        if (startedAt == 0L) startedAt = now
        val t = (now - startedAt).toFloat()                 // story time, ms
        // leavingAt is set once, by a tap or by this timeout, so a later tap never restarts the
        // fade.
        if (leavingAt == 0L && t >= SHOW_MS) leavingAt = now
        // Example: 225 ms into the 450 ms fade gives leave 0.5, eased to 0.875, so alpha is 0.125.
        val leave = if (leavingAt == 0L) 0f else ((now - leavingAt) / FADE_MS.toFloat()).coerceIn(0f, 1f)
        // Returning before postInvalidateOnAnimation() ends the frame loop once the view is
        // removed.
        if (leave >= 1f) { (parent as? ViewGroup)?.removeView(this); return }
        alpha = 1f - leave.ease()

        val w = width.toFloat(); val h = height.toFloat()
        val s = minOf(w, h)
        paint.shader = background
        c.drawRect(0f, 0f, w, h, paint)
        paint.shader = null

        // Three slowly drifting glows.
        val ft = t / 1000f
        light(c, w * (0.22f + 0.06f * sin(ft * 0.9f)), h * (0.28f + 0.05f * sin(ft * 0.7f + 1f)), s * 0.55f, 0x3300E5A0)
        light(c, w * (0.80f + 0.05f * sin(ft * 0.8f + 2f)), h * (0.70f + 0.06f * sin(ft * 0.6f)), s * 0.60f, 0x2A1DE9B6)
        light(c, w * (0.65f + 0.07f * sin(ft * 0.5f + 4f)), h * (0.18f + 0.04f * sin(ft * 0.9f + 3f)), s * 0.40f, 0x1FFFC857)

        // The car slides in from the left, easing out. Portrait fills most of the width,
        // landscape is bounded by the shorter side.
        val cx = w / 2f
        // Example: portrait 1080x1920 gives carW 972. Landscape 1920x1080 gives min(1190.4, 1350)
        // = 1190.4.
        val carW = if (h > w) w * 0.90f else minOf(w * 0.62f, s * 1.25f)
        // Keeps the bitmap's aspect ratio.
        val carH = car?.let { carW * it.height / it.width } ?: carW * 0.38f
        val carY = h * 0.42f - carH / 2f
        val arrive = ((t / 900f).coerceIn(0f, 1f)).ease()
        // The car starts 0.75 of the width off to the left in landscape, or 0.12 in portrait, and
        // reaches centre at 900 ms.
        val carX = cx - carW / 2f - (1f - arrive) * (w * (if (h > w) 0.12f else 0.75f))

        // Glow beneath, speed streaks, then the car itself.
        light(c, cx, carY + carH * 0.93f, carW * 0.55f, Color.argb((90 * arrive).toInt(), 0, 0xE5, 0xA0))
        streak.strokeCap = Paint.Cap.ROUND
        repeat(7) { i ->                                    // speed streaks receding behind the car
            val y = carY + carH * (0.18f + i * 0.11f)
            // p is each streak's phase in [0, 1). Streaks move at full speed while the car is
            // still moving and slow to 0.35 once it arrives. The 0.37 per index keeps them out of
            // step.
            val p = (t * (0.35f + 0.65f * (1f - arrive)) / 900f + i * 0.37f) % 1f
            val tail = carW * (0.25f + 0.12f * (i % 3))
            val lead = carX + carW * 0.08f - p * carW * 0.7f
            streak.strokeWidth = dp * (2f + (i % 2))
            // Streaks fade as they recede, and all of them ramp in over the first 300 ms.
            streak.color = Color.argb((160 * (1f - p) * minOf(1f, t / 300f)).toInt(),
                if (i % 3 == 2) 0xFF else 0x80, if (i % 3 == 2) 0xC8 else 0xFF, if (i % 3 == 2) 0x57 else 0xD8)
            c.drawLine(lead - tail, y, lead, y, streak)
        }
        car?.let {
            rect.set(carX, carY, carX + carW, carY + carH)
            // Portrait also fades the car in; landscape only slides it.
            if (h > w) paint.alpha = (255 * arrive).toInt()
            c.drawBitmap(it, null, rect, paint)
            paint.alpha = 255
        }

        // The name fades in from 450 to 1150 ms and the subtitle from 750 to 1450 ms, so they
        // arrive one after the other.
        val nameEase = ((t - 450f) / 700f).coerceIn(0f, 1f).ease()
        title.textSize = s * (if (h > w) 0.110f else 0.085f)
        title.alpha = (255 * nameEase).toInt()
        // The name rises into place with a white-to-mint gradient.
        val nameY = carY + carH + title.textSize * 1.25f + (1f - nameEase) * 30f * dp
        title.shader = LinearGradient(cx - s * 0.30f, 0f, cx + s * 0.30f, 0f,
            Color.WHITE, 0xFFB9F6CA.toInt(), Shader.TileMode.CLAMP)
        c.drawText(NAME, cx, nameY, title)

        val subEase = ((t - 750f) / 700f).coerceIn(0f, 1f).ease()
        sub.textSize = s * (if (h > w) 0.048f else 0.038f)
        sub.alpha = (255 * subEase).toInt()
        // The subtitle in letter-spaced gold capitals under the name.
        c.drawText(subtitle.uppercase(), cx + sub.textSize * 0.22f, nameY + sub.textSize * 2.1f + (1f - subEase)
            * 20f * dp, sub)

        val barW = s * (if (h > w) 0.60f else 0.42f)
        val barY = if (h > w) h * 0.86f else h - s * 0.09f
        // The bar fills over SHOW_MS, so it is full at the moment the splash leaves by itself.
        val fill = (t / SHOW_MS).coerceIn(0f, 1f)
        paint.color = 0x22FFFFFF
        rect.set(cx - barW / 2f, barY, cx + barW / 2f, barY + 3f * dp)
        c.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        // An opaque colour, so the track's low alpha neither dims the fill nor carries over to the
        // next frame's backdrop and lights.
        paint.color = Color.WHITE
        paint.shader = LinearGradient(cx - barW / 2f, 0f, cx + barW / 2f, 0f, 0xFF00E5A0.toInt(), GOLD, Shader.TileMode.CLAMP)
        rect.right = cx - barW / 2f + barW * fill.ease()
        c.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        paint.shader = null

        postInvalidateOnAnimation()
    }

    private fun light(c: Canvas, x: Float, y: Float, r: Float, core: Int) {
        // RadialGradient rejects a radius of zero or less, and a fully transparent core would draw
        // nothing.
        if (r <= 0f || Color.alpha(core) == 0) return
        // The edge keeps the core's RGB at alpha 0, so each glow fades smoothly to nothing.
        paint.shader = RadialGradient(x, y, r, core, core and 0xFFFFFF, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r, paint)
        paint.shader = null
    }

    /**
     * Example: 0.5 eases to 0.875. 0 and 1 map to themselves.
     */
    private fun Float.ease() = 1f - (1f - this) * (1f - this) * (1f - this)   // cubic ease-out
}
