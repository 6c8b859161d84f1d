/*
 * Keeps a snapshot of the sport screen's loaded data on the view model, tagged with the query key
 * it was loaded for. The update function copies the current values of the screen's state holders
 * into a new snapshot, replacing any earlier one.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.runtime.MutableState
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.ui.MainViewModel

/**
 * Each week list defaults to seven zeros, so a snapshot built without week data still has seven
 * entries.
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

/**
 * Stores the sport screen's current state in the view model once both the sessions and the
 * activity summaries have loaded, so reopening the screen for the same query shows it at once.
 */
internal fun updateSportScreenCache(
    key: String,
    mainViewModel: MainViewModel,
    sessionsLoadedState: MutableState<Boolean>,
    activityLoadedState: MutableState<Boolean>,
    todaySessionsState: MutableState<List<SportSessionEntity>>,
    recentSessionsState: MutableState<List<SportSessionEntity>>,
    todayActivitySummaryState: MutableState<ActivityDailySummaryEntity?>,
    weekStepDataState: MutableState<List<Int>>,
    weekSportCalorieDataState: MutableState<List<Int>>,
    weekTotalCalorieDataState: MutableState<List<Int>>
) {
    // If either load flag is still false, the previous cache stays untouched, so a half-loaded
    // screen is not stored.
    if (!sessionsLoadedState.value || !activityLoadedState.value) return
    // State values are read once here, so later assignments to these states leave this snapshot as
    // it is until the function runs again.
    mainViewModel.sportScreenCache = SportScreenCache(
        queryKey = key,
        todaySessions = todaySessionsState.value,
        recentSessions = recentSessionsState.value,
        todayActivitySummary = todayActivitySummaryState.value,
        weekStepData = weekStepDataState.value,
        weekSportCalorieData = weekSportCalorieDataState.value,
        weekTotalCalorieData = weekTotalCalorieDataState.value
    )
}
