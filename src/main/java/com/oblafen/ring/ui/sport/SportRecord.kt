/*
 * Holds one sport session in display form and maps stored session entities into that form.
 */
package com.oblafen.ring.ui.sport

import com.oblafen.ring.data.local.entity.SportSessionEntity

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

/**
 * Any type not starting with "indoor_" counts as outdoor, and minutes come from truncating integer
 * division, so 119 seconds gives 1 minute.
 */
internal fun SportSessionEntity.toSportRecord(): SportRecord = SportRecord(
    id = localId,
    sportType = sportType.toUiSportType(),
    isOutdoor = !sportType.startsWith("indoor_"),
    startTime = startTime,
    durationSeconds = durationSeconds,
    durationMinutes = durationSeconds / 60,
    distanceMeters = distanceMeters,
    steps = steps,
    calories = caloriesKcal
)
