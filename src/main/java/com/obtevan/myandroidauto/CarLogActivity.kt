package com.obtevan.myandroidauto

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import com.obtevan.myandroidauto.carlink.CarLog

/** In-app viewer for the [CarLog] debug log. Shows the persisted log with the newest entries in
 *  view, and offers to share (or clear) it. */
class CarLogActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carlog)

        val text = findViewById<TextView>(R.id.logText)
        val scroll = findViewById<ScrollView>(R.id.logScroll)
        fun show() {
            val log = CarLog.read(this)
            text.text = if (log.isBlank()) getString(R.string.carlog_empty) else log
            // Posted so the scroll happens after layout has measured the new text.
            scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }   // newest entries at the bottom
        }
        show()

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.share).setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, CarLog.read(this))
            startActivity(Intent.createChooser(send, getString(R.string.carlog_share)))
        }
        findViewById<View>(R.id.clear).setOnClickListener {
            CarLog.clear(this)
            // Redisplays after clearing, which shows the placeholder when nothing is left.
            show()
        }
    }
}
