package com.obtevan.myandroidauto.obd

/**
 * One OBD-II signal we monitor.
 *
 * [pid] is the standard PID, or null when there is none. [decode] turns the data bytes
 * (A = first byte) into a physical value, or returns null when no value can be given — it is
 * then shown as unavailable, never guessed. [needs] lists the ids of other parameters it needs.
 */
data class ObdParam(
    val id: String,
    val name: String,
    val unit: String,
    val decimals: Int = 0,
    val pid: Int? = null,                       // null => no standard PID
    val decode: (List<Int>) -> Double? = { null },
    val needs: List<String> = emptyList(),
)
