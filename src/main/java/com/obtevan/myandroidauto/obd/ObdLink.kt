package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayDeque
import java.util.UUID

/**
 * OBD-II link to an ELM327 adapter over classic Bluetooth, BLE, TCP or the
 * simulator.
 *
 * Speaks the ELM327 "AT" dialect: connect, initialise, find out which Mode‑01
 * PIDs the car supports, then poll the monitored ones and work out fuel
 * economy from the readings.
 */
class ObdLink(private val context: Context) {

    companion object {
        private const val TAG = "ObdLink"
        const val SIMULATOR = "sim"
        // Standard Serial Port Profile UUID.
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("obd", Context.MODE_PRIVATE)

        /** "" = disabled, [SIMULATOR] = simulated car, "tcp:host:port" = network
         *  adapter, "ble:<address>" = BLE adapter, otherwise a classic Bluetooth one. */
        fun target(context: Context): String = prefs(context).getString("target", "") ?: ""
        fun setTarget(context: Context, target: String, label: String) =
            prefs(context).edit().putString("target", target).putString("label", label).apply()
        fun label(context: Context): String = prefs(context).getString("label", "") ?: ""

        /** True = show the smoothed mileage over the last few seconds, not the instantaneous one. */
        fun steadyMileage(context: Context): Boolean = prefs(context).getBoolean("steady", true)
        fun setSteadyMileage(context: Context, on: Boolean) =
            prefs(context).edit().putBoolean("steady", on).apply()

        /** Colour mileage renders in when it's at/above the minimum. */
        fun mileageOkColour(context: Context): Int =
            prefs(context).getInt("colourOk", ObdParams.GREEN)
        /** Colour mileage turns to when it's below the minimum. */
        fun mileageBadColour(context: Context): Int =
            prefs(context).getInt("colourBad", ObdParams.RED)
        fun setMileageColours(context: Context, ok: Int, bad: Int) =
            prefs(context).edit().putInt("colourOk", ok).putInt("colourBad", bad).apply()

        /** The colour a shown km/L value is rendered in, per the minimum
         *  threshold. 0 = no colouring. */
        fun mileageColour(context: Context, shownKmpl: Int): Int {
            val min = minMileage(context)
            // A zero threshold or a non-positive reading means no colouring.
            if (min <= 0 || shownKmpl <= 0) return 0
            return if (shownKmpl < min) mileageBadColour(context) else mileageOkColour(context)
        }

        /** Mileage overlay opacity, 0–100%. */
        fun mileageVisibility(context: Context): Int = prefs(context).getInt("visibility", 10)
        fun setMileageVisibility(context: Context, percent: Int) =
            prefs(context).edit().putInt("visibility", percent.coerceIn(0, 100)).apply()

        /** Mileage overlay size, 20–70%. */
        fun mileageSize(context: Context): Int = prefs(context).getInt("size", 70)
        fun setMileageSize(context: Context, percent: Int) =
            prefs(context).edit().putInt("size", percent.coerceIn(20, 70)).apply()

        /** The km/L value below which mileage counts as "bad". 0 = no threshold. */
        fun minMileage(context: Context): Int = prefs(context).getInt("minMileage", 15)
        fun setMinMileage(context: Context, kmPerLitre: Int) =
            prefs(context).edit().putInt("minMileage", kmPerLitre.coerceIn(0, 30)).apply()

        /** Speeding alert threshold in km/h; 0 = disabled. */
        fun maxSpeed(context: Context): Int = prefs(context).getInt("maxSpeed", 0)
        fun setMaxSpeed(context: Context, kmh: Int) =
            prefs(context).edit().putInt("maxSpeed", kmh.coerceIn(0, 200)).apply()

        /** Colour the speed gauge renders in while at/under the limit... */
        fun speedOkColour(context: Context): Int = prefs(context).getInt("speedOk", ObdParams.GREEN)
        /** ...and while over it. */
        fun speedBadColour(context: Context): Int = prefs(context).getInt("speedBad", ObdParams.RED)
        fun setSpeedColours(context: Context, ok: Int, bad: Int) =
            prefs(context).edit().putInt("speedOk", ok).putInt("speedBad", bad).apply()

        /** Audible beep on speeding. */
        fun beep(context: Context): Boolean = prefs(context).getBoolean("beep", true)
        fun setBeep(context: Context, on: Boolean) =
            prefs(context).edit().putBoolean("beep", on).apply()

        /** Ordered list of [ObdParams] ids to gauge. */
        fun monitorIds(context: Context): List<String> {
            val saved = prefs(context).getString("monitor", null) ?: return ObdParams.DEFAULT_MONITOR
            // Unknown ids are dropped. A saved empty string gives an empty list, while nothing
            // saved gives the defaults.
            return saved.split(',').filter { it.isNotBlank() && ObdParams.byId(it) != null }
        }
        fun setMonitorIds(context: Context, ids: List<String>) =
            prefs(context).edit().putString("monitor", ids.take(ObdParams.MAX_MONITOR).joinToString(",")).apply()

        /** Engine displacement in litres — used to estimate airflow without a MAF reading. */
        fun engineLitres(context: Context): Double =
            prefs(context).getFloat("litres", 1.0f).toDouble()
        fun setEngineLitres(context: Context, litres: Double) =
            prefs(context).edit().putFloat("litres", litres.toFloat()).apply()
    }

    @Volatile var isRunning = false
        private set
    /** Latest readings by param id, plus the derived mileage figures. */
    @Volatile var readings: Map<String, Double> = emptyMap()
        private set
    /** The headline km/L: the first monitored mileage param, otherwise the
     *  smoothed or instantaneous figure per [steadyMileage]; null when unknown. */
    @Volatile var mileage: Double? = null
        private set
    /** [SystemClock.elapsedRealtime] of the last poll round, for age checks. */
    @Volatile var readingsAt = 0L
        private set
    /** @see readingsAt */
    @Volatile var mileageAt = 0L
        private set
    /** Latest engine RPM from the fast path. */
    @Volatile var rpm: Double? = null
        private set
    /** @see readingsAt */
    @Volatile var rpmAt = 0L
        private set
    /** Read RPM before every other PID so it refreshes more often. */
    @Volatile var fastRpm = false
    /** Human-readable connection state for the settings UI. */
    @Volatile var status: String = ""
        private set

    @Volatile private var socket: Closeable? = null

    @Volatile private var thread: Thread? = null

    /** Recent samples for the smoothed mileage: [time, km, litres]. */
    private val window = ArrayDeque<DoubleArray>()
    private var windowKmpl: Double? = null
    /** Running trip totals for the average mileage. */
    private var tripKm = 0.0
    private var tripLitres = 0.0
    private var lastTickAt = 0L
    private var lastWindowShown = 0L

    @Synchronized
    fun start() {
        if (isRunning) return
        val t = target(context)
        // An empty target means OBD is disabled, so no thread is started.
        if (t.isEmpty()) { status = ""; return }
        isRunning = true
        Thread({ loop(t) }, "obd").also { thread = it }.start()
    }

    @Synchronized
    fun stop() {
        isRunning = false
        // Closing the transport makes a pending read or write fail, so the worker leaves poll
        // promptly.
        try { socket?.close() } catch (e: Exception) {}
        thread?.interrupt()
        thread = null
        readings = emptyMap()
        mileage = null
    }

    fun restart() { stop(); start() }

    /** Whether the calling worker is the running one; one that a restart replaced leaves at once. */
    private fun current() = isRunning && thread === Thread.currentThread()

    private fun loop(t: String) {
        // Retry delay grows 2, 4, 8, 16 s, then stays at 30 s. It resets after each successful
        // open.
        var backoff = 2000L
        while (current()) {
            try {
                status = "connecting…"
                val (input, output) = open(t)
                status = "connected"
                backoff = 2000L
                poll(Elm(input, output))
            } catch (ie: InterruptedException) {
                return
            } catch (e: Exception) {
                Log.w(TAG, "OBD link: ${e.message}")
                if (!current()) break
                status = "not connected (${e.message ?: e.javaClass.simpleName}), retrying"
            }
            // Every exit from a session clears the headline and closes the transport before
            // retrying, under the lock of start() and stop(): a worker that a restart replaced
            // leaves without touching the new worker's transport.
            synchronized(this) {
                if (!current()) break
                mileage = null
                try { socket?.close() } catch (e: Exception) {}
            }
            try { Thread.sleep(backoff) } catch (ie: InterruptedException) { return }
            backoff = (backoff * 2).coerceAtMost(30_000L)
        }
    }

    private fun open(t: String): Pair<InputStream, OutputStream> {
        return when {
            // Each branch stores its transport in socket so it can be closed later.
            t == SIMULATOR -> SimulatedAdapter().also { socket = it }.open().let { it.input to it.output }

            t.startsWith("tcp:") -> {
                val (host, port) = t.removePrefix("tcp:").let {
                    // "tcp:host" with no port falls back to 35000, as does a non-numeric port.
                    it.substringBeforeLast(':') to (it.substringAfterLast(':').toIntOrNull() ?: 35000)
                }
                // Commands are short and each waits for its reply, so Nagle batching would only
                // add delay. Connecting times out after 5 s.
                Socket().apply { connect(InetSocketAddress(host, port), 5000); tcpNoDelay = true }
                    .also { socket = it }
                    .let { it.inputStream to it.outputStream }
            }

            else -> {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: throw IOException("no Bluetooth on this phone")
                if (!adapter.isEnabled) throw IOException("Bluetooth is off")
                val ble = t.startsWith("ble:")
                val device = adapter.getRemoteDevice(t.substringAfter(':'))
                // Ongoing discovery slows Bluetooth connections, so it is cancelled first.
                adapter.cancelDiscovery()
                if (ble) openBle(device) else {
                    // Classic SPP first, explicit channel 1 second.
                    val sock = try {
                        // A socket that fails to connect is closed, so the adapter is not held.
                        device.createRfcommSocketToServiceRecord(SPP_UUID).apply { try { connect() } catch (e: IOException) { close(); throw e } }
                    } catch (e: IOException) {
                        try {
                            // createRfcommSocket(int) isn't public API, so it's looked up
                            // reflectively to open RFCOMM channel 1.
                            val m = device.javaClass.getMethod(
                                "createRfcommSocket", Int::class.javaPrimitiveType
                            )
                            (m.invoke(device, 1) as BluetoothSocket).apply { try { connect() } catch (e: IOException) { close(); throw e } }
                        } catch (e2: Exception) {
                            // If the device is dual-mode, try it as BLE before giving up.
                            if (device.type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                                return openBle(device)
                            }
                            throw IOException(
                                "could not reach ${device.name ?: device.address} " +
                                    "(in use by another app, or out of range)"
                            )
                        }
                    }
                    sock.streams()
                }
            }
        }
    }

    /** Classic Bluetooth input/output streams for the SPP path. */
    private fun BluetoothSocket.streams(): Pair<InputStream, OutputStream> {
        // Stored so stop() and the retry loop can close it.
        socket = this
        return inputStream to outputStream
    }

    private fun openBle(device: BluetoothDevice): Pair<InputStream, OutputStream> {
        val link = BleLink(context, device)
        socket = link
        val pipe = link.open()
        return pipe.input to pipe.output
    }

    /** Initialise the adapter, then loop reading monitored PIDs while running. */
    private fun poll(elm: Elm) {
        elm.init()
        val litres = engineLitres(context)
        var lastReprobe = 0L
        val values = HashMap<String, Double>()

        while (current()) {
            // carReady is set only by a successful probe and is never cleared on this Elm.
            if (!elm.carReady) {
                // Adapter answers but the car doesn't: probe again every few seconds.
                val now = SystemClock.elapsedRealtime()
                // Re-probe at most every 4 s while the car is silent.
                if (now - lastReprobe > 4000L) {
                    lastReprobe = now
                    status = if (elm.probe()) "connected" else
                        "connected, waiting for the car (ignition on?)"
                }
                Thread.sleep(500); continue
            }
            // Poll what mileage needs plus each monitored param, or its
            // dependencies when it has any.
            val params = monitorIds(context).mapNotNull { ObdParams.byId(it) }
            // Insertion order sets the read order, with mileage inputs first. Shared dependencies
            // are read once.
            val batch = linkedSetOf<String>().apply {
                addAll(ObdParams.MILEAGE.needs)
                for (p in params) {
                    if (p.needs.isEmpty()) add(p.id) else addAll(p.needs)
                }
            }
            for (id in batch) {
                // Fast mode: interleave an RPM read before every other PID.
                if (fastRpm) readRpm(elm, values)
                // In fast mode RPM was just read above, so it isn't read twice.
                if (fastRpm && id == ObdParams.RPM.id) continue
                val p = ObdParams.byId(id) ?: continue
                val pid = p.pid
                val value = when {
                    p == ObdParams.BATTERY -> elm.voltage()
                    pid == null -> null
                    // An empty supported set means the probe found nothing, so every PID is tried.
                    elm.supported.isNotEmpty() && pid !in elm.supported -> null
                    else -> elm.readBytes(pid)?.let(p.decode)
                }
                // A failed read drops the old value rather than leaving it stale.
                if (value != null) values[id] = value else values.remove(id)
            }

            val now = SystemClock.elapsedRealtime()
            val kmpl = economy(values, litres)
            val speedNow = values["0D"]
            val lph = ObdParams.fuelLitresPerHour(values, litres)
            // The first round has no previous tick, so 1 hour is used. That exceeds the 0.01 h (36
            // s) gap limit, so nothing accumulates and the window starts empty.
            val dtHours = if (lastTickAt > 0L) (now - lastTickAt) / 3_600_000.0 else 1.0

            // Trip accumulation, skipped across long gaps between rounds.
            if (speedNow != null && lph != null && dtHours < 0.01) {
                tripKm += speedNow * dtHours
                tripLitres += lph * dtHours
            }

            // Rolling 5-second window for the smoothed mileage; a long gap
            // between rounds starts it over.
            if (dtHours < 0.01 && speedNow != null && lph != null) {
                // Each entry holds [ms timestamp, km this tick, litres this tick]. For example, a
                // 0.5 s tick at 60 km/h and 6 L/h adds 0.00833 km and 0.000833 L.
                window.addLast(doubleArrayOf(now.toDouble(), speedNow * dtHours, lph * dtHours))
            } else if (dtHours >= 0.01) {
                window.clear()
            }
            while (window.isNotEmpty() && now - window.first()[0] > 5_000.0) window.removeFirst()
            // The smoothed figure is recomputed at most once a second and held in between.
            if (now - lastWindowShown >= 1_000L) {
                lastWindowShown = now
                val winKm = window.sumOf { it[1] }
                val winLitres = window.sumOf { it[2] }
                // Needs at least two samples and an average speed of 2 km/h or more.
                val winSpan = if (window.isEmpty()) 0.0 else
                    (now - window.first()[0]) / 3_600_000.0 + 1e-9
                // winKm / winSpan is the window's average speed in km/h.
                windowKmpl = if (window.size >= 2 && winKm / winSpan >= 2.0)
                    { if (winLitres <= 0.0) 99.9 else (winKm / winLitres).coerceAtMost(99.9) }
                else null
            }
            lastTickAt = now
            val published = HashMap<String, Double>(values)
            if (kmpl != null) published[ObdParams.MILEAGE.id] = kmpl
            windowKmpl?.let { published[ObdParams.SMOOTH_MILEAGE.id] = it }
            if (speedNow != null && lph != null && speedNow >= 2.0)
                // 6 L/h at 60 km/h gives 10 L/100 km. Below 2 km/h the figure is left out.
                published[ObdParams.FUEL_PER_100.id] = (lph * 100 / speedNow).coerceAtMost(99.9)
            if (tripLitres >= 0.01 && tripKm >= 0.1)
                published[ObdParams.AVG_MILEAGE.id] = (tripKm / tripLitres).coerceAtMost(99.9)
            readings = published
            readingsAt = now
            // The headline follows the first monitored mileage param, or the
            // smoothness setting when none is monitored.
            val shownId = params.firstOrNull { it.id in ObdParams.MILEAGE_IDS }?.id
            // A monitored mileage param that has no value this round makes the headline null.
            mileage = if (shownId != null) published[shownId]
                else if (steadyMileage(context)) windowKmpl else kmpl
            mileageAt = now
        }
    }

    /** Reads RPM into [values] and the [rpm] property. */
    private fun readRpm(elm: Elm, values: HashMap<String, Double>) {
        val pid = ObdParams.RPM.pid ?: return
        if (elm.supported.isNotEmpty() && pid !in elm.supported) return
        elm.readBytes(pid)?.let(ObdParams.RPM.decode)?.let {
            values[ObdParams.RPM.id] = it
            rpm = it
            rpmAt = SystemClock.elapsedRealtime()
        }
    }

    /**
     * km/L from this frame's readings. Fuel rate comes from PID 5E when
     * present, otherwise from the air mass flow: MAF (PID 10), or else
     * estimated from MAP, RPM, intake temperature and displacement.
     */
    private fun economy(v: Map<String, Double>, litres: Double): Double? {
        val speed = v["0D"] ?: return null
        if (speed < 2) return null  // stopped/idling: km/L is meaningless

        val fuel = v["5E"] ?: run {
            val air = v["10"] ?: run {
                val map = v["0B"] ?: return null
                val rpm = v["0C"] ?: return null
                // Intake temperature defaults to 35 °C when PID 0F isn't read.
                val tempK = (v["0F"] ?: 35.0) + 273.15
                // Four-stroke intake volume at 85% volumetric efficiency.
                val m3PerSecond = rpm / 2 / 60 * litres / 1000 * 0.85
                // Ideal gas law with MAP converted from kPa to Pa, converted from kg/s to g/s. At
                // 50 kPa and 308.15 K this gives about 8.0 g/s, which is about 2.66 L/h of fuel.
                map * 1000 * m3PerSecond / (287.05 * tempK) * 1000
            }
            // Air g/s to fuel L/h (14.7 × 737 = 10833.9).
            3600 * air / 10833.9
        }
        // km/h divided by L/h gives km/L, e.g. 60 / 2.66 ≈ 22.6. Zero fuel flow (fuel cut while
        // coasting) shows as the 99.9 cap.
        return if (fuel <= 0) 99.9 else (speed / fuel).coerceAtMost(99.9)
    }

    /** Minimal ELM327 command/response framing over a byte stream. */
    private class Elm(private val input: InputStream, private val output: OutputStream) {
        private val buf = ByteArray(1024)
        private val pending = StringBuilder()
        var protocol: String = ""
        var supported: Set<Int> = emptySet()
        /** True once the car has answered a supported-PIDs probe. */
        var carReady = false

        fun init() {
            // ATZ resets the adapter, hence its longer wait. Echo, linefeeds, spaces and headers
            // are then turned off, and protocol and adaptive timing are set to automatic.
            listOf("ATZ" to 4000L, "ATE0" to 2000L, "ATL0" to 2000L, "ATS0" to 2000L,
                   "ATH0" to 2000L, "ATSP0" to 2000L, "ATAT1" to 2000L)
                .forEach { (cmd, timeout) -> send(cmd, timeout) }
            probe()
        }

        /** Asks the car for its supported PIDs. On an answer refreshes
         *  [supported] and [protocol] and marks the car ready. */
        fun probe(): Boolean {
            // The long timeout covers ATSP0's automatic protocol search on the first request. No
            // matching reply (e.g. "NO DATA") returns false, but a timeout throws and ends the
            // connection.
            var data = bytes(send("0100", 15000), 0x00) ?: return false
            val out = mutableSetOf<Int>()
            var base = 0
            // Four bytes are indexed below, so a shorter reply ends the scan.
            while (data.size >= 4) {
                for (i in 0 until 32)
                    // Each reply carries a 32-bit map, most significant bit first. Bit i stands
                    // for PID base+i+1. For example, a first byte of 0xBE at base 0 marks PIDs 01,
                    // 03, 04, 05, 06 and 07.
                    if ((data[i / 8] shr (7 - i % 8)) and 1 == 1) out.add(base + i + 1)
                // The next block is asked for only when its own PID (base+32) is flagged. The last
                // block read starts at 0xA0, so PIDs stop at 0xC0.
                if (base + 32 > 160 || (base + 32) !in out) break
                base += 32
                // Follow-up replies echo the block PID, so base is also the match key ("4120",
                // "4140", …).
                data = bytes(send("01%02X".format(base), 3000), base) ?: break
            }
            supported = out
            protocol = send("ATDPN", 2000).trim()
            carReady = true
            return true
        }

        /** Read a Mode-01 PID and return its data bytes (r[0]=A), or null. */
        fun readBytes(pid: Int): List<Int>? = bytes(send("01%02X".format(pid), 3000), pid)
        /** ATRV — battery voltage the adapter measures itself. */
        fun voltage(): Double? = Regex("""(\d+(?:\.\d+)?)\s*V""")
            .find(send("ATRV", 2000))?.groupValues?.get(1)?.toDoubleOrNull()

        private fun bytes(response: String, pid: Int): List<Int>? {
            // Accept "41 PP" anywhere in a line, spaces ignored, followed by
            // an even run of hex digits.
            val needle = "41%02X".format(pid)
            for (line in response.lines()) {
                // Spaces are stripped in case ATS0 wasn't honoured.
                val compact = line.replace(" ", "").uppercase()
                val i = compact.indexOf(needle)
                if (i < 0) continue
                val hex = compact.substring(i + needle.length)
                // "41 0D 3C" yields [0x3C], i.e. 60 for speed. Odd-length or non-hex tails are
                // skipped.
                if (hex.isEmpty() || hex.length % 2 != 0 ||
                    !hex.all { it in "0123456789ABCDEF" }) continue
                return hex.chunked(2).map { it.toInt(16) }
            }
            return null
        }

        /** Send one command and wait for the '>' prompt. Blocking. */
        fun send(command: String, timeoutMs: Long = 2000L): String {
            output.write("$command\r".toByteArray(Charsets.US_ASCII))
            output.flush()
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            // pending persists across calls, so bytes after a '>' are kept for the next command.
            while (!pending.contains(">")) {
                // A timeout throws, which ends the session and makes the loop reconnect.
                if (SystemClock.elapsedRealtime() > deadline)
                    throw IOException("no reply to $command")
                // Polling available() keeps a read from blocking past the deadline.
                if (input.available() > 0) {
                    val n = input.read(buf)
                    if (n < 0) throw IOException("adapter link closed")
                    pending.append(String(buf, 0, n, Charsets.US_ASCII))
                } else Thread.sleep(10)
            }
            val text = pending.substring(0, pending.indexOf(">"))
                .replace("\u0000", "")
            pending.delete(0, pending.indexOf(">") + 1)
            // Drop empty lines, the echoed command and "SEARCHING...".
            return text.lines().map { it.trim() }
                .filter { it.isNotEmpty() && it != command && it != "SEARCHING..." }
                .joinToString("\n")
        }
    }
}
