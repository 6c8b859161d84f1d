/*
 * Holds step, distance and calorie totals plus an optional update time.
 */
package com.oblafen.ring.domain.repository

data class StepSummary(
    val totalSteps: Int,
    val totalDistanceMeters: Int,
    val totalCaloriesKcal: Int,
    val updatedAt: Long? = null
)
