package com.obtevan.myandroidauto.obd

/**
 * OBD-II parameters known to the app, with the standard OBD-II decoding formulas,
 * plus the derived fuel-economy values.
 */
object ObdParams {
    /**
     * Two-byte value A*256+B, or null if fewer than two bytes, e.g. 0x1A,0xF8 = 6904 (1726 rpm
     * after /4).
     */
    private fun word(d: List<Int>) = if (d.size >= 2) (d[0] * 256 + d[1]).toDouble() else null

    /**
     * The hex id is parsed to an int here, so ids built through this helper must be valid hex;
     * ATRV and the economy ids are built directly.
     */
    private fun param(p: String, name: String, unit: String, decimals: Int = 0, f: (List<Int>) -> Double?) =
        ObdParam(p, name, unit, decimals, p.toInt(16), f)

    val RPM     = param("0C", "RPM", "rpm") { d -> word(d)?.let { it / 4 } }
    val SPEED   = param("0D", "Speed", "km/h") { d -> d.getOrNull(0)?.toDouble() }
    val COOLANT = param("05", "Coolant", "°C") { d -> d.getOrNull(0)?.let { it - 40.0 } }
    val THROTTLE = param("11", "Throttle", "%") { d -> d.getOrNull(0)?.let { it * 100.0 / 255.0 } }
    val LOAD    = param("04", "Engine load", "%") { d -> d.getOrNull(0)?.let { it * 100.0 / 255.0 } }
    val INTAKE_TEMP = param("0F", "Intake air", "°C") { d -> d.getOrNull(0)?.let { it - 40.0 } }
    val MAP     = param("0B", "Intake pressure", "kPa") { d -> d.getOrNull(0)?.toDouble() }
    val MAF     = param("10", "Air flow", "g/s", 1) { d -> word(d)?.let { it / 100.0 } }
    val TIMING  = param("0E", "Timing advance", "°", 1) { d -> d.getOrNull(0)?.let { it / 2.0 - 64.0 } }
    /**
     * 128 is zero trim: 0 gives -100%, 255 gives about +99.2%.
     */
    val STFT    = param("06", "Short fuel trim", "%", 1) { d -> d.getOrNull(0)?.let { (it - 128) * 100.0 / 128.0 } }
    val LTFT    = param("07", "Long fuel trim", "%", 1) { d -> d.getOrNull(0)?.let { (it - 128) * 100.0 / 128.0 } }
    val RUN_TIME = param("1F", "Run time", "s") { d -> word(d) }
    val DIST_MIL = param("21", "Distance with warning light", "km") { d -> word(d) }
    val FUEL_LEVEL = param("2F", "Fuel level", "%") { d -> d.getOrNull(0)?.let { it * 100.0 / 255.0 } }
    val DIST_RESET = param("31", "Distance since reset", "km") { d -> word(d) }
    val BARO    = param("33", "Barometer", "kPa") { d -> d.getOrNull(0)?.toDouble() }
    val ECU_VOLTAGE = param("42", "ECU voltage", "V", 1) { d -> word(d)?.let { it / 1000.0 } }
    val AMBIENT = param("46", "Ambient air", "°C") { d -> d.getOrNull(0)?.let { it - 40.0 } }
    val OIL_TEMP = param("5C", "Oil temp", "°C") { d -> d.getOrNull(0)?.let { it - 40.0 } }
    val FUEL_RATE = param("5E", "Fuel rate", "L/h", 1) { d -> word(d)?.let { it / 20.0 } }
    /**
     * Four bytes, big-endian, in tenths of a km; fewer than four gives null.
     */
    val ODOMETER = param("A6", "Odometer", "km") { d ->
        if (d.size >= 4) ((d[0].toLong() shl 24) + (d[1] shl 16) + (d[2] shl 8) + d[3].toLong()) / 10.0 else null
    }
    // Battery is read with the ELM's ATRV command, not an OBD PID.
    val BATTERY = ObdParam("ATRV", "Battery", "V", 1)
    // PIDs the derived economy values are computed from.
    private val ECONOMY_NEEDS = listOf("0D", "5E", "10", "0B", "0C", "0F")
    val MILEAGE = ObdParam("KMPL", "Mileage", "km/L", 0, needs = ECONOMY_NEEDS)
    // Mileage over a 5-second window.
    val SMOOTH_MILEAGE = ObdParam("KMPL5", "Mileage (5 s)", "km/L", 0, needs = ECONOMY_NEEDS)
    val FUEL_PER_100 = ObdParam("L100", "Fuel use", "L/100km", 1, needs = ECONOMY_NEEDS)
    val AVG_MILEAGE = ObdParam("AVGKMPL", "Avg mileage", "km/L", 0, needs = ECONOMY_NEEDS)

    val ALL: List<ObdParam> = listOf(
        RPM, SPEED, COOLANT, BATTERY, MILEAGE, SMOOTH_MILEAGE, FUEL_PER_100, AVG_MILEAGE,
        THROTTLE, LOAD, INTAKE_TEMP, OIL_TEMP, MAP, MAF,
        FUEL_LEVEL, FUEL_RATE, ODOMETER, DIST_RESET, DIST_MIL,
        ECU_VOLTAGE, TIMING, STFT, LTFT, AMBIENT, BARO, RUN_TIME,
    )

    // Parameters monitored by default.
    val DEFAULT_MONITOR = listOf(SPEED.id, RPM.id, COOLANT.id, MILEAGE.id, LOAD.id, BATTERY.id)
    const val MAX_MONITOR = 8

    // Length of the smoothing window, in seconds.
    const val WINDOW_SECONDS = 5

    /** Colours as ARGB ints. */
    const val RED = 0xFFFF5252.toInt()
    /**
     * High alpha byte sets the sign bit, so opaque colours are negative ints.
     */
    const val GREEN = 0xFF00E5A0.toInt()

    fun byId(id: String) = ALL.firstOrNull { it.id == id }

    // Ids of the mileage values.
    val MILEAGE_IDS = setOf(MILEAGE.id, SMOOTH_MILEAGE.id, AVG_MILEAGE.id)

    /**
     * Fuel rate in L/h: PID 5E if present, else from the air flow (PID 10), else the air flow
     * estimated from intake pressure, RPM and intake temperature for an engine of [litres].
     */
    fun fuelLitresPerHour(v: Map<String, Double>, litres: Double): Double? = v["5E"] ?: run {
        // With no air-flow reading, air flow is estimated as Pa × (RPM/2 per minute ÷ 60) ×
        // displacement m³ × 0.85 ÷ (287.05 × intake K), times 1000 for g/s. A missing intake
        // temperature defaults to 35 °C, but missing pressure or RPM returns null.
        val maf = v["10"]
            ?: (((v["0B"] ?: return null) * 1000.0 * (((v["0C"] ?: return null) / 2.0) / 60.0 * litres / 1000.0 * 0.85)
                    / (287.05 * ((v["0F"] ?: 35.0) + 273.15)) * 1000.0))
        // 3600 turns per-second into per-hour, e.g. 10 g/s gives 3600 × 10 / 10833.9 ≈ 3.32 L/h.
        3600.0 * maf / 10833.9
    }

    // Named colours (ARGB).
    val PALETTE = listOf(
        "Green" to GREEN, "Red" to RED, "White" to 0xFFFFFFFF.toInt(), "Yellow" to 0xFFFFEB3B.toInt(),
        "Orange" to 0xFFFF9800.toInt(), "Cyan" to 0xFF00E5FF.toInt(), "Blue" to 0xFF448AFF.toInt(), "Pink" to 0xFFFF4081.toInt(),
    )
}
