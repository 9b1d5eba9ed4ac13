/*
 * Plays short synthesized 16-bit mono warning beeps through a static-mode AudioTrack. Each sample
 * array is built lazily on first use by joining faded sine tones and gaps of silence. speed() and
 * mileage() hand their array to play(), which builds a new track for every call and starts it. The
 * track is released on the main-thread handler once the sound has had time to finish. Errors while
 * building or playing are logged and not thrown.
 */
package com.obtevan.myandroidauto.obd

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.PI
import kotlin.math.sin

/** Short synthesized warning beeps played on the phone. */
object Beeper {

    /**
     * Used both to synthesize samples and as the track's rate, so a sample count divided by RATE
     * gives seconds.
     */
    private const val RATE = 22050
    /**
     * Releases are posted to the main looper, so they run there whichever thread called play().
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Two rising tones for the speed warning. */
    private val speedSamples: ShortArray by lazy {
        tone(660.0, 0.12) + silence(0.03) + tone(880.0, 0.18)
    }

    /** Two short high chimes for the mileage notice. */
    private val mileageSamples: ShortArray by lazy {
        tone(1400.0, 0.09) + silence(0.07) + tone(1400.0, 0.09)
    }

    fun speed() = play(speedSamples)
    fun mileage() = play(mileageSamples)

    private fun play(samples: ShortArray) {
        try {
            // The buffer is sized at two bytes per 16-bit sample, and in static mode the whole
            // array is written before play().
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples.size * 2)
                .build()
            track.write(samples, 0, samples.size)
            track.play()
            // Release once the buffer has had time to sound.
            val ms = samples.size * 1000L / RATE + 200
            handler.postDelayed({
                try { track.release() } catch (_: Exception) {}
            }, ms)
        } catch (e: Exception) {
            Log.w("Beeper", "Could not play the warning beep", e)
        }
    }

    private fun tone(hz: Double, seconds: Double): ShortArray {
        val n = (RATE * seconds).toInt()
        val out = ShortArray(n)
        val fade = 330.0  // about 15 ms fade in/out so it doesn't click
        for (i in 0 until n) {
            // The envelope rises linearly over the first 330 samples and falls over the last 330,
            // and is 1.0 in between; at i = 165 it is 0.5.
            val env = minOf(1.0, minOf(i / fade, (n - 1 - i) / fade))
            // Scaling by 0.35 keeps the peak near 11468 rather than full scale.
            val v = sin(2.0 * PI * hz * i / RATE) * env * 0.35
            out[i] = (v * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    /**
     * A zero-filled array, which plays as silence between tones.
     */
    private fun silence(seconds: Double) = ShortArray((RATE * seconds).toInt())
}
