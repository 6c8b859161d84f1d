/*
 * Collects the stored sport sessions for the sport screen and derives today's sessions, the three
 * most recent sessions, and seven daily calorie sums from weekStartTime. It marks sessions as
 * loaded and hands every shared state holder to updateSportScreenCache. The activity-side states
 * are only passed along here and are filled by ActivitySummaryCollector. All time bounds are epoch
 * milliseconds fixed at construction.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.runtime.MutableState

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.ui.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class SportSessionsCollector(
    private val weekStartTime: Long,
    private val todayStartTime: Long,
    private val tomorrowStartTime: Long,
    private val todaySessionsState: MutableState<List<SportSessionEntity>>,
    private val recentSessionsState: MutableState<List<SportSessionEntity>>,
    private val weekSportCalorieDataState: MutableState<List<Int>>,
    private val sessionsLoadedState: MutableState<Boolean>,
    private val sportCacheQueryKey: String,
    private val mainViewModel: MainViewModel,
    private val activityLoadedState: MutableState<Boolean>,
    private val todayActivitySummaryState: MutableState<ActivityDailySummaryEntity?>,
    private val weekStepDataState: MutableState<List<Int>>,
    private val weekTotalCalorieDataState: MutableState<List<Int>>
) : FlowCollector<List<SportSessionEntity>> {
    override suspend fun emit(value: List<SportSessionEntity>) {
        // The range is half-open: a session starting exactly at tomorrowStartTime is excluded.
        todaySessionsState.value = value.filter { it.startTime in todayStartTime until tomorrowStartTime }
        // This keeps at most three sessions, newest first. A shorter list yields fewer, and an
        // empty list yields none.
        recentSessionsState.value = value.sortedByDescending { it.startTime }.take(3)
        weekSportCalorieDataState.value = (0 until 7).map { dayOffset ->
            val dayStart = weekStartTime + dayOffset * 24L * 60L * 60L * 1000L
            val dayEnd = dayStart + 24L * 60L * 60L * 1000L
            // Each day is a half-open window, and a day without sessions sums to 0. Sessions
            // outside the seven windows do not count.
            value.filter { it.startTime in dayStart until dayEnd }.sumOf { it.caloriesKcal }
        }
        // This is set before the cache update so that the update sees the sessions as loaded.
        sessionsLoadedState.value = true
        updateSportScreenCache(
            key = sportCacheQueryKey,
            mainViewModel = mainViewModel,
            sessionsLoadedState = sessionsLoadedState,
            activityLoadedState = activityLoadedState,
            todaySessionsState = todaySessionsState,
            recentSessionsState = recentSessionsState,
            todayActivitySummaryState = todayActivitySummaryState,
            weekStepDataState = weekStepDataState,
            weekSportCalorieDataState = weekSportCalorieDataState,
            weekTotalCalorieDataState = weekTotalCalorieDataState
        )
    }
}
