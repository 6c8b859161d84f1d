package com.oblafen.ring.ui.sport

/**
 * Sport record data class.
 */
data class SportRecord(
    val id: String,
    val sportType: SportType,
    val isOutdoor: Boolean,
    val startTime: Long,
    val durationSeconds: Int,
    val durationMinutes: Int,
    val distanceMeters: Int,
    val steps: Int,
    val calories: Int
)
