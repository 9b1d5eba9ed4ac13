package com.obtevan.myandroidauto.music

/** Current track on the public radio feed. */
data class LiveTrack(
    val id: String,
    val title: String,
    val performedBy: String,
    val fileUrl: String,
    val thumbUrl: String?,
    val durationSec: Int,
    val positionMs: Long,
)
