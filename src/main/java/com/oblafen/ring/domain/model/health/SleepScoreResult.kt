/*
 * Holds an overall sleep score together with window and sleep minutes, efficiency and stage
 * percentages, awake count and four sub-scores.
 */
package com.oblafen.ring.domain.model.health

data class SleepScoreResult(
    val score: Int,
    val totalSleepWindowMinutes: Int,
    val actualSleepMinutes: Int,
    val sleepEfficiencyPercent: Int,
    val deepSleepPercent: Int,
    val lightSleepPercent: Int,
    val remSleepPercent: Int,
    val awakeCount: Int,
    val efficiencyScore: Int,
    val durationScore: Int,
    val deepSleepScore: Int,
    val awakeScore: Int
)
