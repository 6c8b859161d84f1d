package com.oblafen.ring.ui.sport

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity

/**
 * Each week list defaults to seven zeros, one per day; queryKey identifies the query this snapshot
 * came from.
 */
data class SportScreenCache(
    val queryKey: String,
    val todaySessions: List<SportSessionEntity> = emptyList(),
    val recentSessions: List<SportSessionEntity> = emptyList(),
    val todayActivitySummary: ActivityDailySummaryEntity? = null,
    val weekStepData: List<Int> = List(7) { 0 },
    val weekSportCalorieData: List<Int> = List(7) { 0 },
    val weekTotalCalorieData: List<Int> = List(7) { 0 }
)
