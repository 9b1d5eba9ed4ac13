package com.obtevan.myandroidauto

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import com.obtevan.myandroidauto.carlink.CarSession

/**
 * Overlay with two round status buttons, one for the car link and one for the OBD adapter, tinted
 * by state: grey = off, green = healthy, amber (blinking) = in progress, red = not connected.
 * After FOLD_MS without touches the bar is hidden and a small round "more" button brings it back;
 * touched() unfolds it as well.
 */
class StatusBar(
    private val root: FrameLayout,
    private val bar: View,                  // the view that folds away and unfolds
    private val onCar: () -> Unit,
    private val onObd: () -> Unit,
) {
    private val context: Context = root.context
    private val dp = context.resources.displayMetrics.density
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts at construction, so an untouched bar folds FOLD_MS after it is created.
     */
    private var touchedAt = SystemClock.elapsedRealtime()
    private var carBlink = false; private var obdBlink = false
    private var blinkOn = true                              // toggled by the 500ms tick

    private fun round(icon: Int, label: String, click: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        // The round background is the LED; tint() recolours it.
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.GRAY) }
        scaleType = ImageView.ScaleType.FIT_CENTER           // icon inset by the padding, not edge-to-edge
        setPadding((9 * dp).toInt(), (9 * dp).toInt(), (9 * dp).toInt(), (9 * dp).toInt())
        contentDescription = label
        // A button press counts as a touch, so the bar does not fold right after a press.
        setOnClickListener { touched(); click() }            // resets the fold timer
    }

    val car = round(R.drawable.ic_car, context.getString(R.string.status_car)) { onCar() }
    val obd = round(R.drawable.ic_gauge, context.getString(R.string.status_obd)) { onObd() }
    private val more = round(R.drawable.ic_more, context.getString(R.string.status_more)) { open() }
        .also { (it.background as GradientDrawable).setColor(0xCC1A1F26.toInt()); it.visibility = View.GONE }
    /**
     * The tick repaints from these stored values, so blinking continues between show() calls.
     */
    private var carColour = Color.GRAY                        // last values pushed by show()
    private var obdColour = Color.GRAY

    init {
        val size = (40 * dp).toInt()
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(car, LinearLayout.LayoutParams(size, size))
            addView(obd, LinearLayout.LayoutParams(size, size).apply { leftMargin = (8 * dp).toInt() })
        }
        root.addView(row, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            setMargins((8 * dp).toInt(), (8 * dp).toInt(), 0, 0)
        })
        root.addView(more, FrameLayout.LayoutParams((44 * dp).toInt(), (44 * dp).toInt(),
            Gravity.TOP or Gravity.END).apply { setMargins(0, (8 * dp).toInt(), (8 * dp).toInt(), 0) })
        // tick is declared below this init block and is not set yet here. Posting defers the read
        // until construction is done.
        handler.post { tick.run() }
    }

    /** Call on every user touch of the projected view - unfolds the bar so the controls are always a tap away. */
    fun touched() { touchedAt = SystemClock.elapsedRealtime(); if (bar.visibility != View.VISIBLE) open() }

    private fun open() {
        touchedAt = SystemClock.elapsedRealtime()
        bar.visibility = View.VISIBLE; more.visibility = View.GONE
    }
    private fun fold() { bar.visibility = View.GONE; more.visibility = View.VISIBLE }

    // Every 500 ms: toggle the blink phase, repaint, and fold the bar after FOLD_MS without touches.
    private val tick = object : Runnable {
        override fun run() {
            blinkOn = !blinkOn; paint()
            // elapsedRealtime is not moved by wall-clock changes, so folding is not disturbed by
            // them.
            if (bar.visibility == View.VISIBLE && SystemClock.elapsedRealtime() - touchedAt > FOLD_MS) fold()
            // Reschedules itself indefinitely. Only stop() ends the loop.
            handler.postDelayed(this, 500)
        }
    }

    fun show(session: CarSession?) {
        // Car LED: grey without a session, green when the car is connected, blinking amber otherwise.
        when {
            session == null -> { carColour = Color.GRAY; carBlink = false }
            session.isCarConnected() -> { carColour = GREEN; carBlink = false }
            else -> { carColour = YELLOW; carBlink = true }
        }
        // OBD LED: grey when not running or without a status, green when connected, red for
        // "not connected...", blinking amber for anything else.
        val running = session?.obd?.isRunning == true
        // optString gives an empty string for a missing "status", and that maps to grey below.
        val status = if (!running) "" else session?.obdJson()?.optString("status") ?: ""
        when {
            !running -> { obdColour = Color.GRAY; obdBlink = false }       // not running: grey
            status.isEmpty() -> { obdColour = Color.GRAY; obdBlink = false }
            status == "connected" -> { obdColour = GREEN; obdBlink = false }
            // Prefix match, so any status text that begins with "not connected" shows red.
            status.startsWith("not connected") -> { obdColour = RED; obdBlink = false }
            else -> { obdColour = YELLOW; obdBlink = true }
        }
        paint()
    }

    private fun paint() { tint(car, carColour, carBlink); tint(obd, obdColour, obdBlink) }

    private fun tint(b: ImageButton, colour: Int, blink: Boolean) {
        (b.background as GradientDrawable).setColor(colour)
        // The grey LED gets a white icon; coloured LEDs get a black one.
        b.imageTintList = ColorStateList.valueOf(if (colour == Color.GRAY) Color.WHITE else Color.BLACK)
        // The blink phase flips every 500 ms, so a blinking LED dims to 0.3 for half of each
        // second.
        b.alpha = if (blink && !blinkOn) 0.3f else 1f
    }

    /**
     * Until this is called, the tick keeps posting on the main looper and keeps this bar and its
     * views referenced.
     */
    fun stop() = handler.removeCallbacks(tick)

    companion object {
        private const val GREEN = 0xFF00E676.toInt(); private const val YELLOW = 0xFFFFD600.toInt()   // healthy; in progress
        private const val RED = 0xFFFF5252.toInt()      // not connected
        const val FOLD_MS = 3_000L                  // inactivity before the bar folds into the "more" button
    }
}
