package com.obtevan.myandroidauto.obd

import java.io.Closeable
import java.io.OutputStream
import java.util.Locale
import kotlin.math.exp
import kotlin.math.sin

/**
 * Software ELM327. Generates a plausible 80-second drive cycle (60 s driving, 20 s idle) as a
 * function of the time since the adapter was created.
 */
class SimulatedAdapter : Closeable {

    private val input = QueueInputStream()
    private val start = System.currentTimeMillis()
    private var echo = true
    private val line = StringBuilder()

    private val output = object : OutputStream() {
        override fun write(b: Int) {
            val c = b.toChar()
            if (c == '\r') {
                val cmd = line.toString().trim().uppercase()
                line.setLength(0)
                // An empty line gets no reply at all, not even a prompt.
                if (cmd.isEmpty()) return
                // Sleeps on the writing thread: 600 ms for ATZ, 40 ms for anything else. An
                // interrupted worker gets no reply and keeps its interrupt, so it stops.
                try { Thread.sleep(if (cmd == "ATZ") 600 else 40) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return }
                // Reply layout: optional echo, answer, blank line, then the '>' prompt.
                val text = (if (echo) "$cmd\r" else "") + respond(cmd) + "\r\r>"
                // Echo is turned off after the reply is built, so ATE0 itself is still echoed.
                if (cmd == "ATE0") echo = false
                input.push(text.toByteArray(Charsets.US_ASCII))
            } else line.append(c)
        }
    }

    fun open(): ObdPipe = ObdPipe(input, output, this)

    override fun close() { input.close() }

    // --- simulated vehicle --------------------------------------------------------------------

    private fun respond(cmd: String): String {
        // t is never reset, so coolant and the odometer keep rising across cycles.
        val t = (System.currentTimeMillis() - start) / 1000.0   // seconds since created
        val cycle = t % 80.0
        val driving = cycle < 60.0
        // Ramps 0→1 over the first 8 s and back down over 54–60 s, e.g. cycle 4 → 0.5 and cycle 57
        // → 0.5.
        val accel = if (driving) minOf(1.0, minOf(cycle / 8.0, (60.0 - cycle) / 6.0)) else 0.0
        val speedKph = accel * (50.0 + 30.0 * sin(t / 9.0))          // eases on/off + wander
        val throttle = if (driving) (0.25 + 0.40 * speedKph / 80.0 + 0.10 * sin(t / 4.0))
                           .coerceIn(0.10, 0.95) else 0.05
        val rpm = 800 + (if (driving) 2400 * throttle else 0.0)

        // Warms from 20 toward 90 °C; at t = 90 s it is about 20 + 70 × 0.632 ≈ 64 °C.
        val coolant = 70 * (1 - exp(-t / 90.0)) + 20
        val battery = (if (driving) 13.9 else 12.6) + 0.2 * sin(t / 3.0)

        return when {
            cmd == "ATZ"  -> "\r\rELM327 v1.5"
            cmd == "ATRV" -> "%.1fV".format(Locale.US, battery)
            cmd == "ATDPN"-> "A6"
            // Must follow the specific AT cases; every other AT command answers OK.
            cmd.startsWith("AT") -> "OK"
            cmd == "0100" -> "41009E3E8003"
            cmd == "0120" -> "41208002A001"   // PIDs 21–40 bitmap
            cmd == "0140" -> "414044000011"   // PIDs 41–60 bitmap → 42 (control volt), 5C (oil temp)
            cmd == "0160" -> "416000000001"   // PIDs 61–80 bitmap
            cmd == "0180" -> "418000000001"   // PIDs 81–A0 bitmap → A0; A6 (odometer) falls in the next block
            cmd == "01A0" -> "41A004000000"
            cmd == "0142" -> "4142" + word(14100.0)                                  // control module voltage ≈ 14.100 V
            cmd == "0146" -> "4146" + b(68.0)                                        // ambient air temp 68-40 = 28 °C
            cmd == "015C" -> "415C" + b(5 + coolant + 40)                            // oil temp ≈ coolant + 5 °C
            cmd == "0121" -> "41210000"                                              // distance w/ MIL = 0
            cmd == "0131" -> "4131" + word(1234.0)                                   // distance since codes cleared (km)
            // Adds t/7.2 tenths, e.g. 72 s → +10 tenths = 1 km, i.e. 50 km/h.
            cmd == "01A6" -> { val tenths = 482134.0 + (t / 36.0) * 10 * 0.5; "41A6" + "%08X".format(tenths.toLong()) }  // odometer, 0.1 km
            // RPM is sent ×4 because it is decoded as (A×256+B)/4.
            cmd == "010C" -> "410C" + word(rpm * 4)
            cmd == "010D" -> "410D" + b(speedKph)
            cmd == "0105" -> "4105" + b(40 + coolant)
            cmd == "0104" -> "4104" + b(255 * (0.15 + 0.7 * throttle))
            cmd == "012F" -> "412F" + b(158.1)                                       // fuel 158/255*100 ≈ 62%
            cmd == "010F" -> "410F" + b(75.0)                                        // IAT 75-40 = 35 °C
            cmd == "010E" -> "410E" + b(152.0)                                       // timing advance (152-128)/2 = 12°
            cmd == "010B" -> "410B" + b(25 + 70 * throttle)
            cmd == "0106" -> "4106" + b(128 + 3 * sin(t))                            // STFT ≈ 0 %
            cmd == "0107" -> "4107" + b(130.0)                                       // LTFT (130-128)/1.28 = 1.6 %
            cmd == "0133" -> "4133" + b(101.0)                                       // baro 101 kPa
            cmd == "0111" -> "4111" + b(255 * (0.1 + 0.7 * throttle))                // throttle position
            cmd == "011F" -> "411F" + word(t)                                        // runtime since start (s)
            else -> "NO DATA"
        }
    }

    /**
     * toInt truncates before clamping, e.g. 158.1 → 158 → "9E".
     */
    private fun b(v: Double) = "%02X".format(v.toInt().coerceIn(0, 255))
    private fun word(v: Double) = "%04X".format(v.toInt().coerceIn(0, 0xFFFF))
}
