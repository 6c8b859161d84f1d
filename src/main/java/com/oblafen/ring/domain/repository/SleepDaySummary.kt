/*
 * Holds one date's sleep minutes, total and per stage, plus an optional score.
 */
package com.oblafen.ring.domain.repository

import com.oblafen.ring.domain.date.DateKey

data class SleepDaySummary(
    val sleepDate: DateKey,
    val totalMinutes: Int,
    val deepMinutes: Int,
    val lightMinutes: Int,
    val remMinutes: Int,
    val awakeMinutes: Int,
    val score: Int?
)
