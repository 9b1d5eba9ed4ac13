package com.obtevan.myandroidauto.carlink

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A plain-text log kept in the app's files directory, holding only the
 * newest [MAX_LINES] lines. The whole file is rewritten on every append.
 */
object CarLog {

    private const val MAX_LINES = 2000

    /** Appends one timestamped line, dropping the oldest lines beyond [MAX_LINES]. */
    @Synchronized
    @Throws(FileNotFoundException::class)
    fun append(context: Context, from: String, level: String, text: String) {
        // The stamp has no year, so entries spanning a new year do not sort by time.
        val stamp = SimpleDateFormat("dd MMM HH:mm:ss", Locale.US).format(Date())
        val f = file(context)
        val kept = (if (f.exists()) f.readLines() else emptyList()) +
            "$stamp  $from  $level  ${text.replace('\n', ' ').take(500)}"
        // With 2000 lines already kept, appending makes 2001 and the oldest is dropped.
        f.writeText(kept.takeLast(MAX_LINES).joinToString("\n"))
    }

    /**
     * Synchronized with append, so a read never sees a half-rewritten file.
     */
    @Synchronized
    fun read(context: Context): String = file(context).takeIf { it.exists() }?.readText().orEmpty()

    @Synchronized
    fun clear(context: Context) {
        // After this, read returns an empty string until the next append.
        file(context).delete()
    }

    private fun file(context: Context): File = File(context.filesDir, "car-log.txt")
}
