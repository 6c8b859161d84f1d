/*
 * Collects the daily activity summaries for the sport screen and turns them into Compose state:
 * today's summary, and seven-day step and calorie series starting at weekStartDateKey. Each
 * emission overwrites these states, marks activity data as loaded, and then passes every shared
 * state holder to updateSportScreenCache. The session-side state holders are only passed along
 * here, and SportSessionsCollector fills them. Both collectors hold the same state objects and
 * call the same cache update, so either can finish first.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class ActivitySummaryCollector(
    private val weekStartDateKey: DateKey,
    private val currentDateKeyState: State<DateKey>,
    private val todayActivitySummaryState: MutableState<ActivityDailySummaryEntity?>,
    private val weekStepDataState: MutableState<List<Int>>,
    private val weekTotalCalorieDataState: MutableState<List<Int>>,
    private val activityLoadedState: MutableState<Boolean>,
    private val sportCacheQueryKey: String,
    private val mainViewModel: MainViewModel,
    private val sessionsLoadedState: MutableState<Boolean>,
    private val todaySessionsState: MutableState<List<SportSessionEntity>>,
    private val recentSessionsState: MutableState<List<SportSessionEntity>>,
    private val weekSportCalorieDataState: MutableState<List<Int>>
) : FlowCollector<List<ActivityDailySummaryEntity>> {
    /**
     * The current day is read from currentDateKeyState on each emission, so a date change is
     * picked up on the next list. The week start stays fixed for the collector's lifetime.
     */
    override suspend fun emit(value: List<ActivityDailySummaryEntity>) {
        val currentDateKey = currentDateKeyState.value
        // When several entries share a date key, the first one wins. If today has no entry, the
        // state is set to null.
        todayActivitySummaryState.value = value.firstOrNull { it.dateKey == currentDateKey.value }
        // Index i holds the entry keyed weekStartDateKey.plusDays(i), so the entry for offset 2
        // fills index 2. A day with no entry gives 0, and the list always has seven elements.
        weekStepDataState.value = (0 until 7).map { dayOffset ->
            val dateKey = weekStartDateKey.plusDays(dayOffset)
            value.firstOrNull { it.dateKey == dateKey.value }?.totalSteps ?: 0
        }
        weekTotalCalorieDataState.value = (0 until 7).map { dayOffset ->
            val dateKey = weekStartDateKey.plusDays(dayOffset)
            value.firstOrNull { it.dateKey == dateKey.value }?.totalCalories ?: 0
        }
        // This is set before the cache update so that the update sees this collector's data as
        // loaded.
        activityLoadedState.value = true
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
