package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Full-screen clock with [DESIGNS] selectable faces, drawn on a black
 * background. Swiping changes the face; [smooth] redraws the moving
 * designs at ~30 fps instead of once a second.
 */
class ClockView(context: Context) : View(context) {
    var design: Int = 0
        // Wraps around in both directions.
        set(value) {
            // Kotlin's % keeps the sign of the dividend, so the second modulo is needed. For
            // example, -1 becomes 17 and 18 becomes 0.
            field = ((value % DESIGNS) + DESIGNS) % DESIGNS
            invalidate()
        }
    var smooth: Boolean = false
        set(value) { field = value; invalidate() }

    /** Next alarm time in ms; shown by some designs while it lies in the
     *  future. 0 = none. */
    var alarmAt: Long = 0L
        set(value) { field = value; invalidate() }

    /** Monochrome: the analog faces are drawn in greys. */
    var white: Boolean = false
        set(value) { field = value; invalidate() }

    /** HUD mode flag; setting it redraws the view. */
    var hud: Boolean = false
        set(value) { field = value; invalidate() }

    /** Slideshow: cycle through the designs on their own. */
    var playing: Boolean = false
        set(value) {
            field = value
            // Restarts the interval, so the first slide comes a full period after playing is
            // turned on.
            lastSlideAt = System.currentTimeMillis()
        }

    /** Called with the new design whenever it changes by swipe or slideshow. */
    var onDesignSwiped: ((Int) -> Unit)? = null
    private var lastSlideAt = 0L

    var use24h: Boolean = DateFormat.is24HourFormat(context)

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val semibold = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    private val segOn = 0xFFFF7A1A.toInt()                   // LED segment colour
    private val swipe = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is what lets the detector follow the rest of the gesture and
        // report flings.
        override fun onDown(e: MotionEvent) = true
        // This detector consumes every touch, so forward taps as clicks.
        override fun onSingleTapUp(e: MotionEvent): Boolean { performClick(); return true }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // Without a down event, dx is 0, so the fling never counts as far enough and is
            // ignored.
            val dx = e2.x - (e1?.x ?: e2.x)
            // Requires at least 50 dp of horizontal travel.
            val far = abs(dx) >= 50 * resources.displayMetrics.density
            // Flings that are mostly vertical are left alone.
            if (!far || abs(vx) < abs(vy)) return false
            // A mirrored view (negative scaleX) reverses the swipe direction.
            val dir = (if (dx < 0f) 1 else -1) * (if (scaleX < 0f) -1 else 1)
            // A leftward swipe advances to the next design and slides the faces left.
            go(design + dir, if (dir > 0) T_SLIDE_LEFT else T_SLIDE_RIGHT)
            return true
        }
    })

    // Redraws on every whole second and advances the slideshow while playing
    // (a little under SLIDE_MS, so tick jitter doesn't cost a whole second).
    private val tick: Runnable = object : Runnable {
        override fun run() {
            // Uses 4800 ms rather than SLIDE_MS: a tick landing a little early would otherwise
            // wait a whole extra second.
            if (playing && System.currentTimeMillis() - lastSlideAt >= 4800L) {
                lastSlideAt = System.currentTimeMillis()
                // Picks any transition type from 0 up to TRANSITIONS - 1. Type 7 is handled by the
                // else branch in onDraw.
                go(design + 1, (T_ZOOM_IN..TRANSITIONS - 1).random())
            }
            invalidate()
            // Re-posts for the next whole second. At 12:00:00.300 the delay is 700 ms.
            postDelayed(this, 1000 - System.currentTimeMillis() % 1000)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean =
        swipe.onTouchEvent(event) || super.onTouchEvent(event)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts the tick loop. It is removed on detach so the view stops posting once it is off
        // screen.
        post(tick)
    }
    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    // Design-to-design transition: the old and new faces are drawn as
    // separate layers and faded, zoomed or slid according to the type.
    private var transition = T_ZOOM_IN
    private var fromDesign = -1
    private var transitionAt = 0L

    private fun go(to: Int, type: Int) {
        // Captured before the setter wraps `to`, so fromDesign always holds the face currently on
        // screen.
        fromDesign = design
        transition = type
        transitionAt = System.currentTimeMillis()
        // The setter wraps `to`, so onDesignSwiped always receives a value in 0 until DESIGNS. It
        // also fires for slideshow steps, not only swipes.
        design = to
        onDesignSwiped?.invoke(design)
        postInvalidateOnAnimation()
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.BLACK)
        val now = phoneNow()
        val w = width.toFloat()
        val h = height.toFloat()
        if (w < 10 || h < 10) return

        // fromDesign == -1 means no transition is running.
        val progress = when {
            // No transition is running, so the current face is drawn as finished.
            fromDesign < 0 -> 1f
            else -> ((System.currentTimeMillis() - transitionAt)
                    .toFloat() / TRANSITION_MS).coerceIn(0f, 1f)
        }
        // Once a transition ends, the old face is dropped and only the current one is drawn.
        if (progress >= 1f) {
            fromDesign = -1
            drawDesign(c, design, now, w, h)
            // A 33 ms delay gives roughly 30 frames a second. Other designs, and smooth off, rely
            // on the once-a-second tick.
            if (smooth && movesSmoothly(design))
                postInvalidateDelayed(33)
            return
        }

        // Cosine ease. Progress 0.25 gives e ≈ 0.15, 0.5 gives 0.5, and 1 gives 1.
        val e = (1f - cos(progress * Math.PI).toFloat()) / 2f // eased 0→1
        when (transition) {
            T_ZOOM_IN -> {
                // The old face grows to 1.3× as it fades, while the new one grows from 0.6× to
                // full size.
                drawLayer(c, w, h, now, fromDesign, 1f - e, scale = 1f + 0.3f * e)
                drawLayer(c, w, h, now, design, e, scale = 0.6f + 0.4f * e)
            }
            T_ZOOM_OUT -> {
                // The old face shrinks to 0.6×, while the new one shrinks in from 1.4×.
                drawLayer(c, w, h, now, fromDesign, 1f - e, scale = 1f - 0.4f * e)
                drawLayer(c, w, h, now, design, e, scale = 1.4f - 0.4f * e)
            }
            T_FADE_IN -> {
                drawLayer(c, w, h, now, fromDesign, 1f - e)
                drawLayer(c, w, h, now, design, e)
            }
            T_FADE_OUT -> {
                // Fades through black on linear progress. At 0.25 the old face is at half alpha,
                // at 0.75 the new one is, and at 0.5 neither shows.
                val (d, a) = if (progress < 0.5f) fromDesign to 1f - progress * 2f
                else design to progress * 2f - 1f
                drawLayer(c, w, h, now, d, a)
            }
            T_SLIDE_LEFT -> {
                // Both faces move together by the full width, so the new face enters from the
                // right as the old one leaves to the left.
                drawLayer(c, w, h, now, fromDesign, 1f, dx = -w * e)
                drawLayer(c, w, h, now, design, 1f, dx = w * (1f - e))
            }
            T_SLIDE_RIGHT -> {
                drawLayer(c, w, h, now, fromDesign, 1f, dx = w * e)
                drawLayer(c, w, h, now, design, 1f, dx = -w * (1f - e))
            }
            T_SLIDE_UP -> {
                drawLayer(c, w, h, now, fromDesign, 1f, dy = -h * e)
                drawLayer(c, w, h, now, design, 1f, dy = h * (1f - e))
            }
            else -> {
                // Any other type, including 7, slides downward: the old face leaves at the bottom
                // and the new one comes in from the top.
                drawLayer(c, w, h, now, fromDesign, 1f, dy = h * e)
                drawLayer(c, w, h, now, design, 1f, dy = -h * (1f - e))
            }
        }
        // Keeps requesting frames until progress reaches 1.
        postInvalidateOnAnimation()
    }

    // A full off-screen frame of one face, drawn with the given alpha and
    // offset/zoom (zoom around the middle).
    private fun drawLayer(c: Canvas, w: Float, h: Float, now: Calendar, design: Int, alpha: Float,
                          dx: Float = 0f, dy: Float = 0f, scale: Float = 1f) {
        // Skips layers that would be all but invisible, saving an off-screen pass.
        if (alpha <= 0.01f) return
        // The alpha applies to the finished layer, so strokes overlapping inside one face fade
        // together as one image.
        val n = c.saveLayerAlpha(0f, 0f, w, h, (255 * alpha).toInt().coerceIn(0, 255))
        c.translate(dx, dy)
        // The scale is applied after the offset, so the zoom is centred on the view's middle
        // within the shifted frame.
        c.scale(scale, scale, w / 2, h / 2)
        // Gives the layer an opaque black ground so the face underneath doesn't show through the
        // gaps in this one.
        c.drawColor(Color.BLACK)
        drawDesign(c, design, now, w, h)
        c.restoreToCount(n)
    }

    private fun drawDesign(c: Canvas, design: Int, now: Calendar, w: Float, h: Float) = when (design) {
        1 -> {
            // Digital square with the date block: side by side when wide,
            // stacked when tall.
            val wide = width >= height * 1.2f
            // A view counts as wide when it is at least 1.2 times as wide as it is tall. So
            // 1200×1000 is wide, while 1100×1000 stacks.
            if (wide) {
                // The square's side is the full height, capped at half the width. It is centred
                // 27% across, with the date block in the right half.
                val size = minOf(height.toFloat(), width * 0.5f)
                val box = RectF(width * 0.27f - size / 2, (height - size) / 2,
                    width * 0.27f + size / 2, (height + size) / 2)
                digitalSquare(c, now, box)
                dateBlock(c, now, RectF(width * 0.5f, 0f, width.toFloat(), height.toFloat()))
            } else {
                // Portrait: the clock on top, the date block in the space
                // underneath.
                val size = minOf(width.toFloat(), height * 0.55f)
                val box = RectF((width - size) / 2, height * 0.04f,
                    (width + size) / 2, height * 0.04f + size)
                digitalSquare(c, now, box)
                dateBlock(c, now, RectF(0f, height * 0.04f + size, width.toFloat(), height.toFloat()))
            }
        }
        2 -> analogWide(c, now, RectF(0f, 0f, w, h))
        3 -> bigDigits(c, now, w, h)
        4 -> {
            // Analog with numerals + date block — same orientation rules as
            // the digital square.
            val wide = width >= height * 1.2f
            if (wide) {
                val size = minOf(height.toFloat(), width * 0.5f)
                val box = RectF(width * 0.27f - size / 2, (height - size) / 2,
                    width * 0.27f + size / 2, (height + size) / 2)
                analogRound(c, now, box, numbers = true)
                dateBlock(c, now, RectF(width * 0.5f, 0f, width.toFloat(), height.toFloat()))
            } else {
                val size = minOf(width.toFloat(), height * 0.55f)
                val box = RectF((width - size) / 2, height * 0.04f,
                    (width + size) / 2, height * 0.04f + size)
                analogRound(c, now, box, numbers = true)
                dateBlock(c, now, RectF(0f, height * 0.04f + size, width.toFloat(), height.toFloat()))
            }
        }
        5 -> {
            // Analog square + date block.
            val wide = width >= height * 1.2f
            if (wide) {
                val size = minOf(height.toFloat(), width * 0.5f)
                val box = RectF(width * 0.27f - size / 2, (height - size) / 2,
                    width * 0.27f + size / 2, (height + size) / 2)
                analogSquare(c, now, box)
                dateBlock(c, now, RectF(width * 0.5f, 0f, width.toFloat(), height.toFloat()))
            } else {
                val size = minOf(width.toFloat(), height * 0.55f)
                val box = RectF((width - size) / 2, height * 0.04f,
                    (width + size) / 2, height * 0.04f + size)
                analogSquare(c, now, box)
                dateBlock(c, now, RectF(0f, height * 0.04f + size, width.toFloat(), height.toFloat()))
            }
        }
        6 -> withCalendar(c, now)
        7 -> colourDigits(c, now, w, h)
        8 -> {
            // Neon rings + date block.
            val wide = width >= height * 1.2f
            if (wide) {
                val size = minOf(height.toFloat(), width * 0.5f)
                val box = RectF(width * 0.27f - size / 2, (height - size) / 2,
                    width * 0.27f + size / 2, (height + size) / 2)
                neonRings(c, now, box)
                dateBlock(c, now, RectF(width * 0.5f, 0f, width.toFloat(), height.toFloat()))
            } else {
                val size = minOf(width.toFloat(), height * 0.55f)
                val box = RectF((width - size) / 2, height * 0.04f,
                    (width + size) / 2, height * 0.04f + size)
                neonRings(c, now, box)
                dateBlock(c, now, RectF(0f, height * 0.04f + size, width.toFloat(), height.toFloat()))
            }
        }
        9 -> flipCards(c, now, w, h)
        10 -> words(c, now, w, h)
        11 -> sunArc(c, now, w, h)
        12 -> gradientTime(c, now, w, h)
        13 -> orbit(c, now, w, h)
        14 -> binary(c, now, w, h)
        15 -> ledSegments(c, now, w, h)
        16 -> dashboard(c, now, w, h)
        17 -> progress(c, now, w, h)
        else -> {
            // Analog bars + date block.
            val wide = width >= height * 1.2f
            if (wide) {
                val size = minOf(height.toFloat(), width * 0.5f)
                val box = RectF(width * 0.27f - size / 2, (height - size) / 2,
                    width * 0.27f + size / 2, (height + size) / 2)
                analogRound(c, now, box, numbers = false)
                dateBlock(c, now, RectF(width * 0.5f, 0f, width.toFloat(), height.toFloat()))
            } else {
                val size = minOf(width.toFloat(), height * 0.55f)
                val box = RectF((width - size) / 2, height * 0.04f,
                    (width + size) / 2, height * 0.04f + size)
                analogRound(c, now, box, numbers = false)
                dateBlock(c, now, RectF(0f, height * 0.04f + size, width.toFloat(), height.toFloat()))
            }
        }
    }.also { mono = false }    // per-design colours again after a mono draw

    // Monochrome: while set, col() maps each colour to a grey of the same
    // brightness.
    private var mono = false
    private fun col(c: Int) = if (!mono) c else {
        // Keeps the strongest channel, so (200, 40, 90) becomes (200, 200, 200). Alpha is kept.
        val v = maxOf(Color.red(c), Color.green(c), Color.blue(c))
        Color.argb(Color.alpha(c), v, v, v)
    }

    // The seconds-hand angle; with smooth on it includes the milliseconds.
    private fun secondDeg(now: Calendar): Double {
        val s = now.get(Calendar.SECOND) + if (smooth) now.get(Calendar.MILLISECOND) / 1000.0 else 0.0
        // 6° per second, so 15.5 s gives 93°.
        return s * 6.0
    }

    // Lays out a clock square plus the date block: side by side when wide,
    // stacked when tall.
    private fun withDate(c: Canvas, now: Calendar, clock: (RectF) -> Unit) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w >= h * 1.2f) {
            val size = minOf(h, w * 0.5f)
            clock(RectF(w * 0.27f - size / 2, (h - size) / 2,
                w * 0.27f + size / 2, (h + size) / 2))
            dateBlock(c, now, RectF(w * 0.5f, 0f, w, h))
        } else {
            val size = minOf(w, h * 0.55f)
            clock(RectF((w - size) / 2, h * 0.04f, (w + size) / 2, h * 0.04f + size))
            dateBlock(c, now, RectF(0f, h * 0.04f + size, w, h))
        }
    }

    // The date block: short day and month names on one line, the day of
    // the month big underneath.
    private fun dateBlock(c: Canvas, now: Calendar, r: RectF) {
        // Uses English names whatever the device locale; a null name becomes an empty string.
        val day = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: ""
        val month = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) ?: ""
        val line = "$day $month"
        val lineSize = fitSize(line, bold, r.width() * 0.72f, r.height() * 0.13f)
        // Day in red, month in lavender, drawn as two runs on one line.
        text.typeface = bold
        text.textSize = lineSize
        // fitSize left textScaleX at whatever it was passed, so it is reset here before measuring.
        text.textScaleX = 1f
        val dayW = text.measureText("$day ")          // scale 1: real advance
        val lineW = text.measureText(line)
        text.getTextBounds(line, 0, line.length, bounds)
        val y = r.top + r.height() * 0.20f - bounds.exactCenterY()
        val start = r.centerX() - lineW / 2
        text.color = col(RED)
        c.drawText("$day ", start, y, text)
        text.color = col(LAVENDER)
        c.drawText(month, start + dayW, y, text)

        // The day number is coloured by weekday, from hue(DAY_OF_WEEK - 1, 7).
        val numStr = now.get(Calendar.DAY_OF_MONTH).toString()
        centred(c, numStr, r.centerX(), r.top + r.height() * 0.62f,
            fitSize(numStr, semibold, r.width() * 0.75f, r.height() * 0.55f), hue(now.get(Calendar.DAY_OF_WEEK) - 1, 7), semibold)
    }

    // The text size at which `s` fits within `maxW` x `maxH`, measured with
    // the horizontal text scale `scaleX`.
    private fun fitSize(s: String, tf: Typeface, maxW: Float, maxH: Float, scaleX: Float = 1f): Float {
        // Leaves the shared text paint at this typeface, size 100 and scaleX. Callers must set
        // size and scale again before drawing.
        text.typeface = tf
        // Measures at 100 px and scales linearly. Text 250 px wide at 100 px, with maxW 500, gives
        // a size of 200.
        text.textSize = 100f
        text.textScaleX = scaleX
        text.getTextBounds(s, 0, s.length, bounds)
        // A floor of 1 avoids dividing by zero for an empty string.
        val w = text.measureText(s).coerceAtLeast(1f)
        val h = bounds.height().toFloat().coerceAtLeast(1f)
        return minOf(maxW * 100f / w, maxH * 100f / h)
    }

    // Draw `s` vertically centred (glyph-bounds centre, not the baseline).
    private fun centred(
        c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int,
        tf: Typeface, scaleX: Float = 1f, align: Paint.Align = Paint.Align.CENTER,
    ) {
        text.typeface = tf
        text.textSize = size
        text.textScaleX = scaleX
        text.color = col(color)
        text.textAlign = align
        // Centring on the middle of the glyph bounds keeps digits and letters visually centred
        // whatever their ascent.
        text.getTextBounds(s, 0, s.length, bounds)
        c.drawText(s, x, y - bounds.exactCenterY(), text)
        // The paint is shared, and other code measures and draws assuming LEFT alignment.
        text.textAlign = Paint.Align.LEFT
    }

    private fun time(now: Calendar): String {
        val hourOfDay = now.get(Calendar.HOUR_OF_DAY)
        // 12-hour hours run from 1 to 12: hour 0 shows as 12 and 13 shows as 1.
        val hour = if (use24h) hourOfDay else (hourOfDay % 12).let { if (it == 0) 12 else it }
        // 24-hour mode pads the hour ("09:05"); 12-hour mode does not ("9:05").
        return if (use24h) "%02d:%02d".format(Locale.US, hour, now.get(Calendar.MINUTE))
        else "%d:%02d".format(Locale.US, hour, now.get(Calendar.MINUTE))
    }

    // The alarm time, plus AM/PM in 12-hour mode; null when no alarm is
    // pending.
    private fun alarmText(space: Boolean): String? {
        // The alarm is compared with real time, without offsetMs. A past or zero alarm gives null.
        if (alarmAt <= System.currentTimeMillis()) return null
        val a = phoneNow()
        // The alarm is formatted in the display zone. Replacing timeInMillis drops offsetMs, so
        // the offset doesn't shift the alarm.
        a.timeInMillis = alarmAt
        val timePart = time(a)
        if (use24h) return timePart
        return timePart + (if (space) " " else "") + if (a.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
    }

    // An alarm-clock icon: ring face, two hands, two feet and two bells on top.
    private fun alarmIcon(c: Canvas, cx: Float, cy: Float, size: Float, color: Int) {
        val r = size * 0.36f
        fill.color = col(color)
        c.drawCircle(cx, cy + size * 0.04f, r, fill)            // face
        fill.color = Color.BLACK
        c.drawCircle(cx, cy + size * 0.04f, r * 0.74f, fill)    // hollow
        line.color = col(color)
        line.strokeWidth = size * 0.09f
        c.drawLine(cx, cy + size * 0.04f, cx, cy - r * 0.45f, line)   // hands
        c.drawLine(cx, cy + size * 0.04f, cx + r * 0.4f, cy + size * 0.04f, line)
        c.drawLine(cx - r * 0.65f, cy + r * 0.95f, cx - r * 0.9f, cy + r * 1.25f, line) // feet
        c.drawLine(cx + r * 0.65f, cy + r * 0.95f, cx + r * 0.9f, cy + r * 1.25f, line)
        fill.color = col(color)
        c.drawCircle(cx - r * 0.85f, cy - r * 0.85f, r * 0.32f, fill) // bells
        c.drawCircle(cx + r * 0.85f, cy - r * 0.85f, r * 0.32f, fill)
    }

    // One clock hand. `deg` is degrees clockwise from 12 o'clock.
    private fun hand(c: Canvas, cx: Float, cy: Float, deg: Double, len: Float, width: Float, color: Int) {
        val rad = Math.toRadians(deg)
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        // thin neck, then the full-width body
        line.color = col(color)
        line.strokeWidth = width * 0.4f
        c.drawLine(cx, cy, cx + dx * len * 0.18f, cy + dy * len * 0.18f, line)
        line.strokeWidth = width
        c.drawLine(cx + dx * len * 0.18f, cy + dy * len * 0.18f, cx + dx * len, cy + dy * len, line)
    }

    // The seconds hand: runs past the centre to a short tail, with a ring
    // pivot on top.
    private fun secondHand(c: Canvas, cx: Float, cy: Float, deg: Double, len: Float, width: Float, color: Int) {
        val rad = Math.toRadians(deg)
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        line.color = col(color)
        line.strokeWidth = width
        c.drawLine(cx - dx * len * 0.18f, cy - dy * len * 0.18f, cx + dx * len, cy + dy * len, line)
        fill.color = col(color)
        c.drawCircle(cx, cy, width * 2.6f, fill)
        fill.color = Color.BLACK
        c.drawCircle(cx, cy, width * 1.1f, fill)
    }

    // Hour, minute and second hands centred on (cx, cy). The hour and
    // minute angles include the passed minutes and seconds.
    private fun hands(c: Canvas, now: Calendar, cx: Float, cy: Float, r: Float, secondColour: Int) {
        val sec = now.get(Calendar.SECOND)
        // The minute hand moves only with whole seconds; only the seconds hand uses milliseconds.
        val min = now.get(Calendar.MINUTE) + sec / 60.0
        // Calendar.HOUR is 0..11, so 3:30 gives 3.5 and a 105° hour hand.
        val hour = now.get(Calendar.HOUR) + min / 60.0
        hand(c, cx, cy, hour * 30.0, r * 0.52f, r * 0.065f, CORAL)
        hand(c, cx, cy, min * 6.0, r * 0.86f, r * 0.065f, SKY)
        secondHand(c, cx, cy, secondDeg(now), r * 0.95f, r * 0.013f, secondColour)
    }

    // Distance from a box's centre to its edge along `deg` (0° = up, going
    // clockwise), so tick marks land on the edges of a rectangle.
    private fun toBox(deg: Double, hw: Float, hh: Float): Float {
        val rad = Math.toRadians(deg)
        // Picks whichever edge is nearer. With hw = hh = 100, 0° gives 100 and 45° gives about
        // 141, the corner.
        return 1f / maxOf(sin(rad).toFloat().let { abs(it) } / hw,
            cos(rad).toFloat().let { abs(it) } / hh)
    }

    // One radial stroke along `deg`, from distance `a` to `b` from the centre.
    private fun ray(c: Canvas, cx: Float, cy: Float, deg: Double, a: Float, b: Float, width: Float, color: Int) {
        val rad = Math.toRadians(deg)
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        line.color = col(color)
        line.strokeWidth = width
        c.drawLine(cx + dx * a, cy + dy * a, cx + dx * b, cy + dy * b, line)
    }

    // Round analog face: either 12 thick coloured bars, or 60 minute ticks
    // with hour numerals; orange seconds hand.
    private fun analogRound(c: Canvas, now: Calendar, box: RectF, numbers: Boolean) {
        val cx = box.centerX(); val cy = box.centerY()
        val r = box.width() * 0.46f
        // White mode greys the face. The flag is cleared at the end so the next face keeps its
        // colours.
        mono = white
        if (numbers) {
            for (i in 0 until 60) {
                val big = i % 5 == 0
                ray(c, cx, cy, i * 6.0, r * if (big) 0.86f else 0.90f, r * 0.97f,
                    r * if (big) 0.035f else 0.022f,
                    if (big) hue(i / 5, 12) else hue(i, 60, 0.35f, 0.75f))
            }
            for (h in 1..12) {           // hour numerals inside the ticks
                val rad = Math.toRadians(h * 30.0)
                // hue(h % 12) gives 12 the same colour as the tick at the top.
                centred(c, h.toString(), cx + sin(rad).toFloat() * r * 0.7f,
                    cy - cos(rad).toFloat() * r * 0.7f, r * 0.20f, hue(h % 12, 12), semibold)
            }
        } else {
            for (i in 0 until 12)        // the ring of coloured bars
                ray(c, cx, cy, i * 30.0, r * 0.74f, r * 0.96f, r * 0.055f, hue(i, 12))
        }
        hands(c, now, cx, cy, r, ORANGE)
        mono = false
    }

    // Square analog face: ticks fitted to the box edges, numerals at
    // 12/3/6/9, and the usual three hands.
    private fun analogSquare(c: Canvas, now: Calendar, box: RectF) {
        val cx = box.centerX(); val cy = box.centerY()
        val hs = box.width() * 0.47f
        mono = white
        for (i in 0 until 60) {
            val deg = i * 6.0
            val t = toBox(deg, hs, hs)
            val hourTick = i % 5 == 0
            val cardinal = i % 15 == 0
            // Cardinals are tested before hours, because every cardinal tick is also an hour tick.
            when {
                cardinal -> ray(c, cx, cy, deg, t * 0.80f, t * 0.97f, hs * 0.030f, hue(i / 5, 12))
                hourTick -> ray(c, cx, cy, deg, t * 0.68f, t * 0.97f, hs * 0.030f, hue(i / 5, 12))
                else -> ray(c, cx, cy, deg, t * 0.90f, t * 0.97f, hs * 0.022f, hue(i, 60, 0.35f, 0.70f))
            }
        }
        for ((h, label) in listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9")) {
            val deg = h * 30.0
            val t = toBox(deg, hs, hs) * 0.62f
            val rad = Math.toRadians(deg)
            centred(c, label, cx + sin(rad).toFloat() * t, cy - cos(rad).toFloat() * t,
                hs * 0.22f, hue(h, 12), semibold)
        }
        hands(c, now, cx, cy, hs * 0.95f, ORANGE)
        mono = false
    }

    // A square ring of 60 coloured ticks with the time across it in a
    // gradient.
    private fun digitalSquare(c: Canvas, now: Calendar, box: RectF) {
        val cx = box.centerX(); val cy = box.centerY()
        val hs = box.width() * 0.46f
        for (i in 0 until 60) {          // the box-fitted ticks
            val deg = i * 6.0
            val t = toBox(deg, hs, hs)
            ray(c, cx, cy, deg, t - hs * 0.07f, t, hs * 0.022f, hue(i, 60))
        }
        // Time across the box, slightly condensed, in a left-to-right gradient.
        text.shader = LinearGradient(cx - hs, 0f, cx + hs, 0f,
            intArrayOf(0xFF64D2FF.toInt(), 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()),
            null, Shader.TileMode.CLAMP)
        // The gradient spans the box width, not the text. It is cleared afterwards because the
        // paint is shared.
        centred(c, time(now), cx, cy, fitSize(time(now), condensed, hs * 1.55f, hs * 0.8f, 0.9f), WHITE, condensed, 0.9f)
        text.shader = null
    }

    // Analog face stretched over the whole view: ticks fitted to the
    // rectangle, numerals at 12/3/6/9, the alarm left of the hub and the
    // day and date right of it.
    private fun analogWide(c: Canvas, now: Calendar, all: RectF) {
        val cx = all.centerX(); val cy = all.centerY()
        val hw = all.width() * 0.46f
        val hh = all.height() * 0.46f
        val s = minOf(hw, hh)            // type and tick size — never the box
        mono = white
        for (i in 0 until 60) {
            val deg = i * 6.0
            val t = toBox(deg, hw, hh)
            val hourTick = i % 5 == 0
            val cardinal = i % 15 == 0
            when {
                // long bars at 3 and 9, short ones at 12 and 6
                cardinal && (i == 15 || i == 45) ->
                    ray(c, cx, cy, deg, t - s * 0.42f, t, s * 0.020f, hue(i / 5, 12))
                cardinal -> ray(c, cx, cy, deg, t - s * 0.10f, t, s * 0.020f, hue(i / 5, 12))
                hourTick -> ray(c, cx, cy, deg, t * 0.60f, t, s * 0.020f, hue(i / 5, 12))
                else -> ray(c, cx, cy, deg, t - s * 0.10f, t, s * 0.012f, TICK_FAINT)
            }
        }
        // hour numerals on the cardinals; 12 and 6 sit further in
        for ((h, label) in listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9")) {
            val deg = h * 30.0
            val t = toBox(deg, hw, hh) * if (h % 6 == 0) 0.58f else 0.66f
            val rad = Math.toRadians(deg)
            centred(c, label, cx + sin(rad).toFloat() * t, cy - cos(rad).toFloat() * t,
                s * 0.30f, hue(h, 12), semibold, 1.35f)
        }
        // Colour comes back for the alarm and date, so they keep their colours even in white mode.
        // Grey is switched on again for the hands.
        mono = false
        val slot = s * 0.13f             // text size for the alarm and the date

        alarmText(false)?.let { a ->
            // centred left of the hub
            val rightEdge = cx - 0.29f * hw
            // the bell sits '0.75*slot' clear of the text
            text.typeface = bold
            text.textSize = slot; text.textScaleX = 1f
            val lineW = text.measureText(a)
            alarmIcon(c, rightEdge - lineW / 2 - slot * 0.75f, cy, slot * 1.1f, ORANGE)
            centred(c, a, rightEdge, cy, slot, WHITE, bold)
        }

        // date: day red + number white, centred right of the hub
        val day = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
            ?.uppercase(Locale.ENGLISH) ?: ""
        val num = now.get(Calendar.DAY_OF_MONTH).toString()
        text.typeface = bold; text.textSize = slot; text.textScaleX = 1f
        val dayW = text.measureText("$day ")
        val dateW = text.measureText("$day $num")
        val x0 = cx + 0.33f * hw - dateW / 2
        centred(c, "$day ", x0, cy, slot, RED, bold, align = Paint.Align.LEFT)
        centred(c, num, x0 + dayW, cy, slot, WHITE, bold, align = Paint.Align.LEFT)

        // the hands, sized to the face height
        val sec = now.get(Calendar.SECOND)
        val min = now.get(Calendar.MINUTE) + sec / 60.0
        val hour = now.get(Calendar.HOUR) + min / 60.0
        mono = white
        // Hand lengths follow the half-height hh, so on a wide face the hands stop well short of
        // the side ticks.
        hand(c, cx, cy, hour * 30.0, hh * 0.62f, s * 0.045f, CORAL)
        hand(c, cx, cy, min * 6.0, hh * 0.98f, s * 0.045f, SKY)
        secondHand(c, cx, cy, secondDeg(now), hh * 0.92f, s * 0.010f, ORANGE)
        mono = false
    }

    // Large condensed time with the day and date and, when set, the alarm:
    // beside the time when wide, above and below it when tall.
    private fun bigDigits(c: Canvas, now: Calendar, w: Float, h: Float) {
        val t = time(now)
        val day = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)?.uppercase(Locale.ENGLISH) ?: ""
        val num = now.get(Calendar.DAY_OF_MONTH).toString()
        val wide = w >= h * 1.2f
        // Small text scales with the height when wide and with the width when tall.
        val small = if (wide) h * 0.075f else w * 0.07f

        if (wide) {
            // time anchored just left of centre, to leave the date room
            centred(c, t, w * 0.43f, h * 0.52f, fitSize(t, condensed, w * 0.62f, h * 0.74f, 0.82f), PURPLE, condensed, 0.82f)
            val rightX = w * 0.74f
            // day + number as two runs placed flush
            text.typeface = bold; text.textSize = small; text.textScaleX = 1f
            val dayW = text.measureText("$day ")
            centred(c, "$day ", rightX, h * 0.20f, small, PURPLE, bold, align = Paint.Align.LEFT)
            centred(c, num, rightX + dayW, h * 0.20f, small, WHITE, bold, align = Paint.Align.LEFT)
            alarmText(true)?.let { a ->
                // the bell, with the alarm time under it
                alarmIcon(c, rightX + small * 0.55f, h * 0.76f, small * 1.1f, PURPLE)
                centred(c, a, rightX, h * 0.87f, small, WHITE, bold, align = Paint.Align.LEFT)
            }
        } else {
            val size = fitSize(t, condensed, w * 0.9f, h * 0.45f, 0.82f)
            centred(c, t, w / 2, h * 0.45f, size, PURPLE, condensed, 0.82f)
            text.typeface = bold
            text.textSize = small; text.textScaleX = 1f
            val dayW = text.measureText("$day ")
            val total = text.measureText("$day $num")
            centred(c, "$day ", w / 2 - total / 2, h * 0.12f, small, PURPLE, bold, align = Paint.Align.LEFT)
            centred(c, num, w / 2 - total / 2 + dayW, h * 0.12f, small, WHITE, bold, align = Paint.Align.LEFT)
            alarmText(true)?.let { a ->
                alarmIcon(c, w / 2, h * 0.80f, small * 1.1f, PURPLE)
                centred(c, a, w / 2, h * 0.88f, small, WHITE, bold)
            }
        }
    }

    // Analog square face, with a month calendar and the Hijri date beside
    // or below it.
    private fun withCalendar(c: Canvas, now: Calendar) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w >= h * 1.2f) {
            val size = minOf(h * 0.86f, w * 0.42f)
            analogSquare(c, now, RectF(w * 0.27f - size / 2, (h - size) / 2,
                w * 0.27f + size / 2, (h + size) / 2))
            calendar(c, now, RectF(w * 0.53f, h * 0.08f, w * 0.93f, h * 0.92f))
        } else {
            val size = minOf(w * 0.86f, h * 0.45f)
            analogSquare(c, now, RectF((w - size) / 2, h * 0.04f, (w + size) / 2, h * 0.04f + size))
            calendar(c, now, RectF(w * 0.06f, h * 0.06f + size, w * 0.94f, h * 0.96f))
        }
    }

    // Red month title + Hijri date, S M T W T F S header, the month's days
    // with the current one in a red circle. Row height depends on how many
    // weeks the month spans.
    private fun calendar(c: Canvas, now: Calendar, r: RectF) {
        // Works on a clone, so setting the day to 1 leaves `now` unchanged for everything drawn
        // after the calendar.
        val first = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so this is the first day's column with
        // Sunday as column 0.
        val startDow = first.get(Calendar.DAY_OF_WEEK) - 1 // 0 = Sun
        val days = now.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Rounds up to whole weeks. A month starting on Saturday (6) with 31 days spans (6 + 31 +
        // 6) / 7 = 6 rows.
        val rows = (startDow + days + 6) / 7          // weeks the month spans
        // The two extra rows hold the title line and the weekday header.
        val rowH = r.height() / (rows + 2).coerceAtLeast(7 - 1)
        val colW = r.width() / 7
        val type = minOf(rowH * 0.42f, colW * 0.42f)

        // title: red month name + a divider + the Hijri date, one line
        val month = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
            ?.uppercase(Locale.ENGLISH) ?: ""
        val midY = r.top + rowH * 0.5f
        text.typeface = bold; text.textSize = type; text.textScaleX = 1f
        val monthW = text.measureText(month)
        centred(c, month, r.left, midY, type, RED, bold, align = Paint.Align.LEFT)
        line.color = 0xFF3A3A3C.toInt()
        line.strokeWidth = type * 0.06f
        val pipeX = r.left + monthW + type * 0.45f
        c.drawLine(pipeX, midY - type * 0.55f, pipeX, midY + type * 0.55f, line)
        val islamicLine = hijriDate(now).let { (_, im, id) -> "$id ${ARABIC_MONTHS[im - 1]}" }
        centred(c, islamicLine, pipeX + type * 0.45f, midY, type, GREY, bold, align = Paint.Align.LEFT)

        // weekday header
        listOf("S", "M", "T", "W", "T", "F", "S").forEachIndexed { d, l ->
            centred(c, l, r.left + colW * (d + 0.5f), r.top + rowH * 1.5f,
                type * 0.95f, if (d == 0) GREY else hue(d, 7), semibold)
        }

        val today = now.get(Calendar.DAY_OF_MONTH)
        for (dayNum in 1..days) {
            // cell is the grid slot counted from the top-left of the day rows. With startDow 3,
            // day 5 is cell 7, the Sunday of the second row.
            val cell = startDow + dayNum - 1
            val x = r.left + colW * (cell % 7 + 0.5f)
            val y = r.top + rowH * (2.5f + cell / 7)
            if (dayNum == today) {
                fill.color = RED
                c.drawCircle(x, y, minOf(rowH, colW) * 0.43f, fill)
                centred(c, dayNum.toString(), x, y, type, 0xFFFFFFFF.toInt(), bold)
            } else {
                centred(c, dayNum.toString(), x, y, type,
                    if (cell % 7 == 0) GREY else hue(cell % 7, 7, 0.3f, 1f), semibold)
            }
        }
    }

    // Heavy tilted digits in alternating colours, overlapping and blended
    // with SCREEN on a layer, two dots for the colon, and the alarm below.
    private fun colourDigits(c: Canvas, now: Calendar, w: Float, h: Float) {
        // In 12-hour mode before 10 o'clock the hour has one digit, so there are three digits and
        // the colon position shifts.
        val digits = time(now).replace(":", "")          // 4 digits, 3 in 12h before 10
        val heavy = Typeface.create("sans-serif-black", Typeface.NORMAL)
        // Sized from "8" so every digit uses one size whatever the time.
        val size = fitSize("8", heavy, w * 0.30f, h * 0.76f)
        text.typeface = heavy; text.textSize = size; text.textScaleX = 1f
        // Stepping by 0.78 of a digit's width makes neighbouring digits overlap.
        val advance = text.measureText("8") * 0.78f     // tight overlap
        // the colon sits before the last two digits
        val digitCount = digits.length
        // "905" puts the colon before index 1, and "1305" puts it before index 2.
        val colonSlot = digitCount - 2                   // between hh and mm
        val colonW = advance * 0.05f
        val total = digitCount * advance + colonW
        var x = w / 2 - total / 2 + advance / 2
        val cy = h * 0.47f

        // The digits blend on their own layer. SCREEN therefore mixes overlapping digits with each
        // other, and the finished layer is then composed normally over the black background.
        val save = c.saveLayer(0f, 0f, w, h, null)
        val blend = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
        // text and fill are shared by every face, so both transfer modes are cleared again before
        // the layer is restored.
        text.xfermode = blend; fill.xfermode = blend
        var colonX = 0f
        digits.forEachIndexed { i, d ->
            if (i == colonSlot) { colonX = x - advance / 2 + colonW / 2; x += colonW }
            c.save()
            c.rotate(-TILT, x, cy)                      // tilted, overlapping
            centred(c, d.toString(), x, cy, size, DIGIT_COLOURS[i % DIGIT_COLOURS.size], heavy)
            c.restore()
            x += advance
        }
        fill.color = 0xFFC8CCD4.toInt()                  // the colon dots
        c.drawCircle(colonX, cy - h * 0.17f, h * 0.09f, fill)
        c.drawCircle(colonX, cy + h * 0.17f, h * 0.09f, fill)
        text.xfermode = null; fill.xfermode = null
        c.restoreToCount(save)

        // alarm, tilted, lower right
        alarmText(true)?.let { a ->
            val slot = h * 0.060f
            val ax = w * 0.69f
            val ay = minOf(h * 0.92f, h - slot)
            c.save()
            c.rotate(-6f, ax, ay)
            alarmIcon(c, ax - slot * 0.9f, ay, slot * 1.1f, RED)
            centred(c, a, ax, ay, slot, 0xFFFFFFFF.toInt(), semibold, align = Paint.Align.LEFT)
            c.restore()
        }
    }

    // Nested rings for seconds, minutes and hours, each filling up as the
    // unit passes, with the time inside.
    private fun neonRings(c: Canvas, now: Calendar, box: RectF) {
        val cx = box.centerX(); val cy = box.centerY()
        val r = box.width() * 0.44f
        // Always includes milliseconds, unlike secondDeg. The ring still only moves when the view
        // redraws.
        val s = now.get(Calendar.SECOND) + now.get(Calendar.MILLISECOND) / 1000f
        val m = now.get(Calendar.MINUTE) + s / 60f
        val h = now.get(Calendar.HOUR) + m / 60f
        val stroke = r * 0.085f
        listOf(Triple(s / 60f, NEON_CYAN, 0), Triple(m / 60f, NEON_PINK, 1), Triple(h / 12f, NEON_LIME, 2)).forEach { (frac, color, i) ->
            val rr = r - i * stroke * 1.55f
            // Each ring sits 1.55 strokes inside the previous one, leaving a gap between rings.
            val oval = RectF(cx - rr, cy - rr, cx + rr, cy + rr)
            line.strokeWidth = stroke
            // The same hue at low alpha draws the empty track.
            line.color = (color and 0x00FFFFFF) or 0x2E000000     // faint track
            c.drawArc(oval, 0f, 360f, false, line)
            line.strokeWidth = stroke * 1.9f                       // glow under the arc
            line.color = (color and 0x00FFFFFF) or 0x30000000
            c.drawArc(oval, -90f, frac * 360f, false, line)
            line.strokeWidth = stroke
            line.color = color
            c.drawArc(oval, -90f, frac * 360f, false, line)
        }
        // The inner edge of the innermost ring; the time is fitted inside it.
        val innerR = r - 2 * stroke * 1.55f - stroke
        val t = time(now)
        text.shader = LinearGradient(cx - innerR, 0f, cx + innerR, 0f,
            intArrayOf(NEON_CYAN, NEON_PINK, NEON_LIME), null, Shader.TileMode.CLAMP)
        centred(c, t, cx, cy, fitSize(t, bold, innerR * 1.45f, innerR * 0.55f), WHITE, bold)
        text.shader = null
    }

    // Split-flap cards: the hour and the minute each on a dark card with a
    // lighter top half and a seam across the middle; the date below.
    private fun flipCards(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Taken from time() so the 12/24-hour rule matches the other faces. Padding makes 9 show
        // as "09".
        val hh = time(now).substringBefore(":").padStart(2, '0')
        val mm = "%02d".format(Locale.US, now.get(Calendar.MINUTE))
        // card size: limited by the height when wide, by the width when tall
        val wide = w >= h * 1.2f
        val cardW = if (wide) minOf(w * 0.36f, h * 0.62f) else w * 0.42f
        val cardH = cardW * 1.12f
        val gap = cardW * 0.10f
        val cardTop = h * 0.44f - cardH / 2
        val totalW = cardW * 2 + gap
        val cardsLeft = (w - totalW) / 2
        listOf(hh, mm).forEachIndexed { i, dtext ->
            val left = cardsLeft + i * (cardW + gap)
            val card = RectF(left, cardTop, left + cardW, cardTop + cardH)
            fill.color = if (i == 0) 0xFF2A1F66.toInt() else 0xFF0E4A5C.toInt()
            c.drawRoundRect(card, cardW * 0.08f, cardW * 0.08f, fill)
            fill.color = if (i == 0) 0xFF35287D.toInt() else 0xFF125A70.toInt() // lighter flap
            c.save()
            // Clipping to the top half lets the lighter rounded rect paint only the upper flap,
            // with its top corners still rounded.
            c.clipRect(card.left, card.top, card.right, card.centerY())
            c.drawRoundRect(card, cardW * 0.08f, cardW * 0.08f, fill)
            c.restore()
            // Sized for "88" so both cards use one text size whatever the digits are.
            centred(c, dtext, card.centerX(), card.centerY(),
                fitSize("88", bold, cardW * 0.80f, cardH * 0.60f), WHITE, bold)
            fill.color = Color.BLACK                         // center seam
            c.drawRect(card.left, card.centerY() - cardH * 0.008f, card.right, card.centerY() + cardH * 0.008f, fill)
        }
        // AM/PM at the bottom-left of the hour card, and the date, small grey below
        if (!use24h) {
            val pm = if (now.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
            centred(c, pm, cardsLeft + cardW * 0.12f, cardTop + cardH * 0.88f, cardH * 0.07f, LAVENDER, bold, align = Paint.Align.LEFT)
        }
        val date = "%1\$tA, %1\$te %1\$tB".format(Locale.ENGLISH, now)
        val dateSize = minOf(h * 0.06f, fitSize(date, semibold, w * 0.80f, h * 0.06f))
        centred(c, date, w / 2, (cardTop + cardH) + (h - (cardTop + cardH)) * 0.50f, dateSize, GREY, semibold)
    }

    // Word clock: the time spelled out in stacked lines, minutes in sky
    // blue, the hour in orange.
    private fun words(c: Canvas, now: Calendar, w: Float, h: Float) {
        val lines = wordsFor(now)
        val sizes = lines.map { (word, big) ->
            fitSize(word, bold, w * 0.86f, h * if (big) 0.20f else 0.12f)
        }
        val gap = h * 0.03f
        // Each line takes 0.75 of its text size plus a gap. The total is used to centre the whole
        // block vertically.
        val total = sizes.fold(0f) { acc, s -> acc + s * 0.75f + gap }
        var y0 = (h - total) / 2
        lines.forEachIndexed { i, (word, _, color) ->
            val size = sizes[i]
            // Places the text centre halfway down its size * 0.75 slot.
            centred(c, word, w / 2, y0 + size * 0.375f, size, color, bold)
            y0 += size * 0.75f + gap
        }
        // small digital readout bottom-right, for the exact minute
        centred(c, time(now), w * 0.95f, h * 0.92f, h * 0.05f, GREY, semibold, align = Paint.Align.RIGHT)
    }

    // The spoken time, rounded to the nearest 5 minutes, as coloured words.
    private fun wordsFor(now: Calendar): List<Triple<String, Boolean, Int>> {
        val total = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Adds 2 before truncating to a multiple of 5. So 10:57 becomes 10:55, 10:58 becomes
        // 11:00, and 23:58 wraps round to 0:00.
        val rounded = ((total + 2) / 5 * 5) % (24 * 60)
        val h = rounded / 60
        val m = rounded % 60
        // Both 0 and 12 give index 0, which is TWELVE.
        val hour12 = h % 12
        val names = listOf("TWELVE", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX",
            "SEVEN", "EIGHT", "NINE", "TEN", "ELEVEN")
        val out = mutableListOf(Triple("IT IS", false, TICK_FAINT))
        when {
            m == 0 -> {
                out.add(Triple(names[hour12], true, ORANGE))
                out.add(Triple("O'CLOCK", false, NEON_PINK))
            }
            // Up to half past, the time counts past the current hour. MINUTE_WORDS[0] is never
            // used, because m == 0 is handled above.
            m <= 30 -> {
                out.add(Triple(MINUTE_WORDS[m / 5], true, SKY))
                out.add(Triple("PAST", false, TICK_FAINT))
                out.add(Triple(names[hour12], true, ORANGE))
            }
            else -> {
                // After half past, the time counts back from the next hour. At 10:40, (60 - 40) /
                // 5 = 4, which reads TWENTY TO ELEVEN.
                out.add(Triple(MINUTE_WORDS[(60 - m) / 5], true, SKY))
                out.add(Triple("TO", false, TICK_FAINT))
                out.add(Triple(names[(hour12 + 1) % 12], true, ORANGE)) // the *next* hour
            }
        }
        return out
    }

    // Sun arc: a day/night arc with a glowing sun or moon on it, the time
    // above the horizon, and the horizon labels left/right.
    private fun sunArc(c: Canvas, now: Calendar, w: Float, h: Float) {
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f
        // Both ends are inclusive, so 06:00 and 18:00 both count as day.
        val daytime = minutes in 6f * 60f..18f * 60f // treat 06:00–18:00 as day
        // Day maps 06:00 to 0 and 18:00 to 1. Night is shifted by six hours, so 18:00 gives 0,
        // midnight 0.5 and just before 06:00 almost 1.
        val progress = if (daytime) (minutes - 6 * 60) / 720f
        else ((minutes + 6 * 60) % 1440) / 720f  // night runs 18:00→06:00
        val radius = minOf(w * 0.40f, h * 0.55f)
        val cx = w / 2; val cy = h * 0.66f
        val arcBox = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val glow = if (daytime) SUN else MOON
        // track + progress arc (top half)
        line.strokeWidth = radius * 0.012f
        line.color = 0xFF3A3A3C.toInt()
        // Android arc angles run clockwise from 3 o'clock with y pointing down. So 180° to 360° is
        // the upper half, drawn left to right.
        c.drawArc(arcBox, 180f, 180f, false, line)
        line.strokeWidth = radius * 0.030f
        line.color = glow
        c.drawArc(arcBox, 180f, progress * 180f, false, line)
        // horizon
        line.strokeWidth = radius * 0.010f
        line.color = 0xFF5A5A5E.toInt()
        c.drawLine(w * 0.04f, cy, w * 0.96f, cy, line)
        // sun/moon with glow, at the arc's current position
        val a = Math.toRadians(180.0 + progress * 180.0)
        val sx = cx + cos(a).toFloat() * radius
        val sy = cy + sin(a).toFloat() * radius
        listOf(3.2f to 0x22, 2.2f to 0x44, 1.5f to 0x77).forEach { (mult, alpha) ->
            fill.color = (0x00FFFFFF and glow) or (alpha shl 24)
            c.drawCircle(sx, sy, radius * 0.05f * mult, fill)
        }
        fill.color = if (daytime) 0xFFFFFFFF.toInt() else 0xFFE8EEFF.toInt()
        c.drawCircle(sx, sy, radius * 0.05f, fill)
        // big time above
        val t = time(now)
        centred(c, t, cx, cy - radius * 0.32f, fitSize(t, bold, radius * 1.1f, radius * 0.34f), glow, bold)
        // horizon labels
        centred(c, if (daytime) "6 AM" else "6 PM", cx - radius, cy + h * 0.05f, h * 0.035f, GREY, semibold)
        centred(c, if (daytime) "6 PM" else "6 AM", cx + radius, cy + h * 0.05f, h * 0.035f, GREY, semibold)
        // date line
        val date = "%1\$tA, %1\$te %1\$tB".format(Locale.ENGLISH, now)
        centred(c, date, cx, cy + h * 0.17f, h * 0.05f, LAVENDER, semibold)
    }

    // Gradient time: a large thin time in a gradient, then the day of the
    // week, the date and the Hijri date.
    private fun gradientTime(c: Canvas, now: Calendar, w: Float, h: Float) {
        val t = time(now)
        val thin = Typeface.create("sans-serif-thin", Typeface.NORMAL)
        val timeSize = fitSize(t, thin, w * 0.86f, h * 0.46f)
        text.typeface = thin; text.textSize = timeSize
        val timeW = text.measureText(t)
        text.shader = LinearGradient(w / 2 - timeW / 2, 0f, w / 2 + timeW / 2, 0f,
            intArrayOf(0xFF00E5A0.toInt(), 0xFF00B4FF.toInt(), 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()),
            null, Shader.TileMode.CLAMP)
        centred(c, t, w / 2, h * 0.38f, timeSize, Color.WHITE, thin)
        text.shader = null
        val day = "%1\$tA".format(Locale.ENGLISH, now).uppercase(Locale.ENGLISH)
        val (hy, hm, hd) = hijriDate(now)
        val islamic = "%1\$te %1\$tB %1\$tY".format(Locale.ENGLISH, now) +
            "   ·   " + hd + " " + HIJRI_EN[hm - 1] + " " + hy
        centred(c, day, w / 2, h * 0.76f, h * 0.06f, Color.WHITE, bold)
        centred(c, islamic, w / 2, h * 0.86f, minOf(h * 0.045f, fitSize(islamic, semibold, w * 0.90f, h * 0.045f)), GREY, semibold)
    }

    // Fraction of the current minute passed; with smooth on it includes
    // the milliseconds.
    private fun secFrac(now: Calendar): Float =
        (now.get(Calendar.SECOND) + if (smooth) now.get(Calendar.MILLISECOND) / 1000f else 0f) / 60f

    // Orbit: a ring per unit (sec→min→hour), each arc with a dot at its
    // head; the time and day fit inside the rings.
    private fun orbit(c: Canvas, now: Calendar, w: Float, h: Float) {
        val cx = w / 2; val cy = h / 2
        val r = minOf(w, h) * 0.44f
        val sec = secFrac(now)
        val minute = (now.get(Calendar.MINUTE) + sec) / 60f
        // HOUR_OF_DAY % 12 gives 0..11, the same range as Calendar.HOUR.
        val hour = (now.get(Calendar.HOUR_OF_DAY) % 12 + minute) / 12f
        listOf(Triple(sec, NEON_CYAN, 0), Triple(minute, NEON_PINK, 1), Triple(hour, YELLOW, 2)).forEach { (frac, color, i) ->
            val rr = r * (1f - i * 0.27f)
            line.strokeWidth = r * 0.012f
            line.color = (color and 0x00FFFFFF) or 0x30000000
            c.drawCircle(cx, cy, rr, line)         // faint track
            line.strokeWidth = r * 0.020f
            line.color = (color and 0x00FFFFFF) or 0x66000000
            c.drawArc(RectF(cx - rr, cy - rr, cx + rr, cy + rr), -90f, frac * 360f, false, line)
            // dot at the arc's head
            val a = Math.toRadians(frac * 360.0)
            val dotX = cx + sin(a).toFloat() * rr
            val dotY = cy - cos(a).toFloat() * rr
            val dotR = r * (0.045f + i * 0.02f)
            fill.color = (color and 0x00FFFFFF) or 0x40000000
            c.drawCircle(dotX, dotY, dotR * 2.1f, fill)
            fill.color = color
            c.drawCircle(dotX, dotY, dotR, fill)
        }
        // time + day inside, fitted to the inner panel
        val inner = r * 0.46f
        val t = time(now)
        centred(c, t, cx, cy - inner * 0.08f, fitSize(t, bold, inner * 1.5f, inner * 0.5f), WHITE, bold)
        val day = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)?.uppercase(Locale.ENGLISH) ?: ""
        centred(c, "$day ${now.get(Calendar.DAY_OF_MONTH)}", cx, cy + inner * 0.42f, inner * 0.17f, LAVENDER, semibold)
    }

    // Binary clock: each digit of HH MM SS as a column of four dots (lit =
    // 1), with the digit written underneath.
    private fun binary(c: Canvas, now: Calendar, w: Float, h: Float) {
        val hh = (if (use24h) now.get(Calendar.HOUR_OF_DAY) else (now.get(Calendar.HOUR_OF_DAY) % 12).let { if (it == 0) 12 else it }).let { listOf(it / 10, it % 10) }
        val digits = hh + listOf(now.get(Calendar.MINUTE) / 10, now.get(Calendar.MINUTE) % 10) +
            listOf(now.get(Calendar.SECOND) / 10, now.get(Calendar.SECOND) % 10)
        val colours = intArrayOf(CORAL, CORAL, SKY, SKY, NEON_LIME, NEON_LIME)
        // Fits 8 columns across (6 digits plus two gap cells) and 5.2 rows down (4 dot rows plus
        // room for the digit label).
        val cell = minOf(w * 0.86f / 8f, h * 0.72f / 5.2f) // 6 digits + 2 gaps = 8 cells
        val startX = w / 2 - cell * 4f + cell / 2
        val top = h / 2 - cell * 2.6f + cell / 2
        // The extra col / 2 cells shift each pair of digits one cell further right, leaving a gap
        // after the hours and after the minutes.
        digits.forEachIndexed { col, digit ->
            val x = startX + col * cell + (col / 2) * cell  // wider gaps between H/M and M/S
            for (bit in 0..3) {
                // Four bits cover the digits 0..9.
                val y = top + (3 - bit) * cell // MSB on top
                val on = (digit shr bit) and 1 == 1
                if (on) {
                    fill.color = (colours[col] and 0x00FFFFFF) or 0x40000000 // soft glow
                    c.drawCircle(x, y, cell * 0.46f, fill)
                }
                fill.color = if (on) colours[col] else 0xFF26262B.toInt()
                c.drawCircle(x, y, cell * 0.33f, fill)
            }
            centred(c, digit.toString(), x, top + cell * 4.3f, cell * 0.55f, if (col % 2 == 0) GREY else WHITE, semibold)
        }
    }

    // One seven-segment digit; lit segments get a wider faint glow
    // underneath, unlit ones are drawn dim.
    private fun segDigit(c: Canvas, d: Int, x: Float, y: Float, dw: Float, dh: Float, color: Int) {
        val th = dw * 0.17f
        val mid = y + dh / 2
        // segments 0..6: a, b, c, d, e, f, g
        val seg = arrayOf(
            floatArrayOf(x + th, y, x + dw - th, y), // a top
            floatArrayOf(x + dw, y + th, x + dw, mid - th), // b TR
            floatArrayOf(x + dw, mid + th, x + dw, y + dh - th), // c BR
            floatArrayOf(x + th, y + dh, x + dw - th, y + dh), // d bottom
            floatArrayOf(x, mid + th, x, y + dh - th), // e BL
            floatArrayOf(x, y + th, x, mid - th), // f TL
            floatArrayOf(x + th, mid, x + dw - th, mid), // g middle
        )
        val mask = SEGMENTS[d]
        // Segment i is lit when bit 6 - i of the mask is set, so bit 6 is segment a and bit 0 is
        // g.
        seg.forEachIndexed { i, s ->
            val on = (mask shr (6 - i)) and 1 == 1
            if (on) {
                line.strokeWidth = th * 1.9f
                line.color = (color and 0x00FFFFFF) or 0x38000000   // glow
                c.drawLine(s[0], s[1], s[2], s[3], line)
            }
            line.strokeWidth = th
            line.color = if (on) color else (color and 0x00FFFFFF) or 0x1C000000
            c.drawLine(s[0], s[1], s[2], s[3], line)
        }
    }

    // LED clock: seven-segment hours and minutes with a blinking colon,
    // small seconds alongside, and the date below.
    private fun ledSegments(c: Canvas, now: Calendar, w: Float, h: Float) {
        val hh = if (use24h) now.get(Calendar.HOUR_OF_DAY) else (now.get(Calendar.HOUR_OF_DAY) % 12).let { if (it == 0) 12 else it }
        val digits = listOf(hh / 10, hh % 10, now.get(Calendar.MINUTE) / 10, now.get(Calendar.MINUTE) % 10)
        // dw fits 8.1 digit widths across the width, and a digit 1.8 times as tall as it is wide
        // into half the height.
        val dw = minOf(w * 0.84f / 8.1f, h * 0.50f / 1.8f)
        val dh = dw * 1.8f
        val gap = dw * 0.45f
        val totalW = dw * 4f + gap * 4f + dw * 0.25f + gap + dw * 0.5f * 2.45f // hhmm + colon + small ss
        var x = (w - totalW) / 2
        val y = h * 0.42f - dh / 2
        // In 12-hour mode a leading zero in the hour is left blank, but it still takes its slot so
        // the minutes don't move.
        digits.forEachIndexed { i, d ->
            if (i == 0 && d == 0 && !use24h) { x += dw + gap; return@forEachIndexed } // blank leading 12h
            segDigit(c, d, x, y, dw, dh, segOn)
            x += dw + gap
            if (i == 1) { // colon
                // The colon is bright on even seconds and dim on odd ones.
                val blink = if (now.get(Calendar.SECOND) % 2 == 0) segOn else (segOn and 0x00FFFFFF) or 0x30000000
                fill.color = blink
                c.drawCircle(x + dw * 0.08f, y + dh * 0.32f, dw * 0.10f, fill)
                c.drawCircle(x + dw * 0.08f, y + dh * 0.68f, dw * 0.10f, fill)
                x += dw * 0.25f + gap
            }
        }
        // small seconds
        val sec = now.get(Calendar.SECOND)
        // The seconds are drawn at half size, bottom-aligned with the big digits.
        segDigit(c, sec / 10, x, y + dh - dw * 0.5f * 1.8f, dw * 0.5f, dw * 0.5f * 1.8f, 0xFFFFB347.toInt())
        segDigit(c, sec % 10, x + dw * 0.5f * 1.45f, y + dh - dw * 0.5f * 1.8f, dw * 0.5f, dw * 0.5f * 1.8f, 0xFFFFB347.toInt())
        if (!use24h) centred(c, if (now.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM", x + dw * 0.5f * 1.2f, y + dw * 0.5f * 0.4f, dw * 0.5f * 0.55f, segOn, bold)
        // date line in bold condensed capitals
        val date = "%1\$ta  %1\$te %1\$tb".format(Locale.ENGLISH, now).uppercase(Locale.ENGLISH)
        val dateSize = minOf(h * 0.07f, fitSize(date, condensed, w * 0.6f, h * 0.07f))
        centred(c, date, w / 2, h * 0.82f, dateSize, (segOn and 0x00FFFFFF) or 0xB0000000.toInt(), condensed)
    }

    // A car-style gauge: a green-to-red band, ticks with labels every five
    // minor steps, the label, and a red needle pointing at `value`.
    private fun gauge(c: Canvas, cx: Float, cy: Float, r: Float, max: Int, step: Int, value: Float, label: String) {
        // Android angles run clockwise from 3 o'clock, so 150° is lower left and 150 + 240 = 390°
        // ends at lower right.
        val startDeg = 150f      // starts at the lower left
        val sweep = 240f         // 240° of travel, gap at the bottom
        line.strokeWidth = r * 0.05f
        line.strokeCap = Paint.Cap.BUTT           // segmented, not joined
        val track = RectF(cx - r, cy - r, cx + r, cy + r)
        // colored band: green → red
        val bands = 48
        for (i in 0 until bands) {
            val f = i / (bands - 1f)
            // Hue falls from 130 (green) to 0 (red) along the band.
            line.color = Color.HSVToColor(floatArrayOf((1f - f) * 130f, 0.85f, 0.95f))
            // Each band overshoots by 0.6°, so adjacent butt-capped segments leave no visible
            // seam.
            c.drawArc(track, startDeg + sweep * i / bands, sweep / bands + 0.6f, false, line)
        }
        // Round caps are restored because the line paint is shared with the other faces.
        line.strokeCap = Paint.Cap.ROUND
        // ticks + labels: five minor ticks per labelled step
        val ticks = max * 5 / step
        for (t in 0..ticks) {
            val f = t / ticks.toFloat()
            val a = Math.toRadians((startDeg + sweep * f).toDouble())
            val length = if (t % 5 == 0) r * 0.78f else r * 0.85f
            line.strokeWidth = if (t % 5 == 0) r * 0.025f else r * 0.012f
            line.color = if (t % 5 == 0) WHITE else GREY
            c.drawLine(cx + cos(a).toFloat() * length, cy + sin(a).toFloat() * length, cx + cos(a).toFloat() * r * 0.9f, cy + sin(a).toFloat() * r * 0.9f, line)
            if (t % 5 == 0) centred(c, (t / 5 * step).toString(), cx + cos(a).toFloat() * r * 0.64f, cy + sin(a).toFloat() * r * 0.64f, r * 0.13f, WHITE, semibold)
        }
        // label
        centred(c, label, cx, cy + r * 0.32f, r * 0.10f, GREY, semibold)
        // needle with counterweight + hub
        val needleDeg = startDeg + sweep * (value / max).coerceIn(0f, 1f)
        // needleDeg clamps value to 0..max, so the needle never leaves the band.
        val a = Math.toRadians(needleDeg.toDouble())
        line.color = RED
        line.strokeWidth = r * 0.03f
        // The needle extends a short counterweight back through the hub.
        c.drawLine(cx - cos(a).toFloat() * r * 0.12f, cy - sin(a).toFloat() * r * 0.12f, cx + cos(a).toFloat() * r * 0.86f, cy + sin(a).toFloat() * r * 0.86f, line)
        fill.color = 0xFF2C2C30.toInt()
        c.drawCircle(cx, cy, r * 0.09f, fill)
        fill.color = RED
        c.drawCircle(cx, cy, r * 0.04f, fill)
    }

    // Dashboard: a large minute gauge and a smaller hour gauge, a digital
    // H:MM:SS panel under the minute gauge and the date under the hour one.
    private fun dashboard(c: Canvas, now: Calendar, w: Float, h: Float) {
        val sec = secFrac(now)
        val minFrac = now.get(Calendar.MINUTE) + sec
        // hourFrac runs from 0 to 12 to match the 12-step hour gauge. For example, 14:30 gives
        // 2.5.
        val hourFrac = (now.get(Calendar.HOUR_OF_DAY) % 12) + minFrac / 60f
        // gauge layout depends on orientation:
        //   wide — minute gauge on the left, hour gauge on the right;
        //   tall — minute gauge on top, hour gauge below it.
        val wide = w >= h * 1.2f
        val minR: Float; val minY: Float; val cx: Float; val hourY: Float; val hourR: Float
        if (wide) {
            minR = minOf(h * 0.44f, w * 0.30f); minY = h * 0.52f; cx = w * 0.36f
            hourR = minOf(h * 0.28f, w * 0.17f); hourY = h * 0.46f
        } else {
            minR = minOf(w * 0.42f, h * 0.28f); minY = h * 0.33f; cx = w / 2
            hourR = minOf(w * 0.30f, h * 0.20f); hourY = h * 0.74f
        }
        val hourX = if (wide) w * 0.80f else cx
        gauge(c, cx, minY, minR, 60, 10, minFrac, "MIN")
        gauge(c, hourX, hourY, hourR, 12, 2, hourFrac, "HOUR")
        // digital panel: centred under the minute gauge
        val t = time(now) + ":%02d".format(Locale.US, now.get(Calendar.SECOND))
        val panelW = minR * 0.9f
        val panelH = minR * 0.22f
        val panel = RectF(cx - panelW / 2, minY + minR * 0.48f, cx + panelW / 2, minY + minR * 0.48f + panelH)
        fill.color = 0xFF15161A.toInt()
        c.drawRoundRect(panel, panelH * 0.2f, panelH * 0.2f, fill)
        line.strokeWidth = panelH * 0.05f
        line.color = 0xFF3A3B42.toInt()
        c.drawRoundRect(panel, panelH * 0.2f, panelH * 0.2f, line)
        centred(c, t, panel.centerX(), panel.centerY(), fitSize(t, condensed, panelW * 0.86f, panelH * 0.66f), WHITE, condensed)
        // the date, under the hour gauge
        val date = "%1\$ta %1\$te %1\$tb".format(Locale.ENGLISH, now).uppercase(Locale.ENGLISH)
        centred(c, date, hourX, hourY + hourR * 0.75f, hourR * 0.16f, LAVENDER, semibold)
    }

    // Progress: the time on top, then day / hour / minute progress bars
    // filled to the current moment.
    private fun progress(c: Canvas, now: Calendar, w: Float, h: Float) {
        val t = time(now)
        centred(c, t, w / 2, h * 0.22f, fitSize(t, bold, w * 0.6f, h * 0.22f), WHITE, bold)
        val sec = secFrac(now)
        val min = (now.get(Calendar.MINUTE) + sec) / 60f
        val day = (now.get(Calendar.HOUR_OF_DAY) + min) / 24f
        val rows = listOf(Triple("DAY", day, intArrayOf(0xFFFFB020.toInt(), 0xFFFF4F9A.toInt())), Triple("HOUR", min, intArrayOf(0xFF00E5FF.toInt(), 0xFF7B61FF.toInt())), Triple("MINUTE", sec, intArrayOf(0xFFB4FF39.toInt(), 0xFF00E5A0.toInt())))
        val left = w * 0.10f
        val right = w * 0.90f
        val labelW = (right - left) * 0.16f
        val barH = minOf(h * 0.07f, w * 0.05f)
        rows.forEachIndexed { i, (name, frac, grad) ->
            val y = h * (0.50f + i * 0.15f)
            centred(c, name, left, y, barH * 0.55f, GREY, semibold, align = Paint.Align.LEFT)
            val barX0 = left + labelW
            val barX1 = right - labelW * 0.9f
            val track = RectF(barX0, y - barH / 2, barX1, y + barH / 2)
            fill.color = 0xFF222228.toInt()
            c.drawRoundRect(track, barH / 2, barH / 2, fill)
            val fillTo = barX0 + (barX1 - barX0) * frac.coerceIn(0f, 1f)
            // Nothing is drawn below a fifth of the bar height. Above that, the fill is at least
            // barH wide, so its rounded ends still form a full pill.
            if (fillTo > barX0 + barH * 0.2f) {
                // The gradient spans the whole track, so a partly filled bar shows only the start
                // of it.
                fill.shader = LinearGradient(barX0, 0f, barX1, 0f, grad, null, Shader.TileMode.CLAMP)
                c.drawRoundRect(RectF(barX0, track.top, fillTo.coerceAtLeast(barX0 + barH), track.bottom), barH / 2, barH / 2, fill)
                fill.shader = null
            }
            // toInt truncates, so 99.9% shows as 99%.
            centred(c, "${(frac * 100).toInt()}%", right, y, barH * 0.6f, WHITE, semibold, align = Paint.Align.RIGHT)
        }
    }

    // Colour i of n spread evenly around the hue circle, starting at 200°.
    private fun hue(i: Int, n: Int, sat: Float = 0.6f, value: Float = 1f): Int =
        Color.HSVToColor(floatArrayOf((i.toFloat() / n * 360f + 200f) % 360f, sat, value))

    companion object {
        // Must match the size of NAMES and the branches of drawDesign, where design 0 is the else
        // branch.
        const val DESIGNS = 18
        const val SLIDE_MS = 5_000L // slideshow period
        private const val TRANSITION_MS = 700L
        // Transition types run from 0 until TRANSITIONS. The slideshow picks from all of them,
        // while swipes use only the two horizontal slides.
        private const val TRANSITIONS = 8 // number of transition types
        private const val TILT = 2.5f
        private const val T_SLIDE_UP = 6
        private const val T_FADE_IN = 2
        private const val T_FADE_OUT = 3
        private const val T_SLIDE_LEFT = 4
        private const val T_SLIDE_RIGHT = 5
        private const val T_ZOOM_OUT = 1
        private const val T_ZOOM_IN = 0

        /** Time zone and offset for the displayed time; a null zone uses
         *  the phone's own. */
        @Volatile var offsetMs = 0L
        // @Volatile so a change made on another thread is seen by the next draw.
        @Volatile var zone: TimeZone? = null

        // Each index matches the design number used by drawDesign.
        val NAMES = listOf("Analog bars", "Digital square", "Analog wide", "Big digits",
            "Analog numbers", "Analog square", "Calendar", "Colour digits", "Neon rings", "Flip cards", "Words",
            "Sun arc", "Gradient", "Orbit", "Binary", "LED", "Dashboard", "Progress")

        // These are the designs drawn with hands.
        fun isHands(design: Int) = design == 0 || design == 2 || design == 4 || design == 5

        /** Designs that redraw continuously when smooth is on. */
        fun movesSmoothly(design: Int): Boolean =
            isHands(design) || design == 6 || design == 13 || design == 16 || design == 17

        // Returns a fresh Calendar on each call. offsetMs shifts the shown time without changing
        // the zone.
        fun phoneNow(): Calendar = (zone?.let { Calendar.getInstance(it) } ?: Calendar.getInstance())
            .apply { timeInMillis = System.currentTimeMillis() + offsetMs }

        // ---- colours ----
        private const val RED = 0xFFFF3B30.toInt()      // date-block red
        private const val LAVENDER = 0xFFC9C7D9.toInt()
        private const val GREY = 0xFF8E8E93.toInt()
        private const val SKY = 0xFF64D2FF.toInt()      // minute hand
        private const val CORAL = 0xFFFF6B6B.toInt()    // hour hand
        private const val WHITE = 0xFFEEECF5.toInt()
        private const val ORANGE = 0xFFFF9F0A.toInt()   // seconds hand
        private const val YELLOW = 0xFFFFD60A.toInt()
        private const val PURPLE = 0xFF6E66FF.toInt()
        private const val TICK = 0xFFD8D6E6.toInt()
        private const val TICK_FAINT = 0xFF6E6E73.toInt()
        private const val SUN = 0xFFFFB020.toInt()      // sun-arc day colour
        private const val MOON = 0xFF7FA8FF.toInt()
        private const val NEON_CYAN = 0xFF00E5FF.toInt() // neon rings / orbit
        private const val NEON_PINK = 0xFFFF2D95.toInt()
        private const val NEON_LIME = 0xFFB4FF39.toInt()
        private const val TICK_DIM = 0xFFA9A7B6.toInt()
        // Colour-digits palette, cycled per digit.
        private val DIGIT_COLOURS = intArrayOf(0xFFF49B5A.toInt(), 0xFF1060B0.toInt(), 0xFFE06C1E.toInt(), 0xFF1060B0.toInt())

        private val SEGMENTS = intArrayOf(0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B)
        private val HIJRI_EN = listOf("Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani", "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah")
        private val ARABIC_MONTHS = listOf("محرم", "صفر", "ربيع ا", "ربيع ٢", "جما ا", "جما ٢", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة")
        private val MINUTE_WORDS = listOf("", "FIVE", "TEN", "QUARTER", "TWENTY", "TWENTY-FIVE", "HALF")

        /** Hijri (civil) date from the Julian day number.
         *  Returns Triple(year, month 1..12, day). */
        fun hijriDate(now: Calendar): Triple<Int, Int, Int> {
            val y = now.get(Calendar.YEAR)
            val m = now.get(Calendar.MONTH) + 1
            val d = now.get(Calendar.DAY_OF_MONTH)
            val a = (14 - m) / 12
            val y2 = y + 4800 - a
            val m2 = 12 * a + m - 3
            // Integer Julian day number of the Gregorian date. Months are counted from March (a is
            // 1 only for January and February), so the leap day falls at the end of the counted
            // year. This relies on truncating integer division, which equals flooring while every
            // term is positive.
            val jd = (153 * m2 + 2) / 5 + d + 365 * y2 + y2 / 4 - y2 / 100 + y2 / 400 - 32045
            // Everything from here on is integer arithmetic on day counts, and every division
            // truncates. n counts whole 30-year cycles and feeds hy directly, so turning any step
            // into floating point changes the date.
            val l = jd - 1948440 + 10632
            val n = (l - 1) / 10631
            val l2 = l - 10631 * n + 354
            val j = ((10985 - l2) / 5316) * ((50 * l2) / 17719) + (l2 / 5670) * ((43 * l2) / 15238)
            val l3 = l2 - ((30 - j) / 15) * ((17719 * j) / 50) - (j / 16) * ((15238 * j) / 43) + 29
            // Callers index the twelve-entry month-name lists with hm - 1, so hm has to stay
            // within 1..12.
            val hm = (24 * l3) / 709
            val hd = l3 - (709 * hm) / 24
            val hy = 30 * n + j - 30
            return Triple(hy, hm, hd)
        }
    }
}
