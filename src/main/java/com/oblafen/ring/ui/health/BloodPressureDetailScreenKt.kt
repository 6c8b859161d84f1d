package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin

/**
 * Moves the selection by delta periods of the current tab. Going back is never blocked, and a
 * forward period that contains today is still reachable.
 */
private fun shiftPeriod(
    selectedDateKey: DateKey,
    app: RingApp,
    selectedTabState: MutableState<BpDetailTab>,
    todayDateKeyState: State<DateKey>,
    yearState: MutableIntState,
    monthState: MutableIntState,
    dayState: MutableIntState,
    delta: Int
) {
    val newDateKey = shiftBloodPressureSelectedDate(selectedDateKey, selectedTabState.value, delta)
    // Moving forward stops once the new period would start after today.
    if (delta > 0 && 
        buildBloodPressureDateRange(newDateKey, selectedTabState.value, app.appDateProvider::startOfDay, app.appDateProvider::endOfDay).startDateKey
            .toLocalDate() > todayDateKeyState.value.toLocalDate()
    ) {
        return
    }
    // On the early return none of these states change, so the selection stays where it was.
    yearState.intValue = newDateKey.toLocalDate().year
    // The month state is zero-based, so March (monthValue 3) is stored as 2.
    monthState.intValue = newDateKey.toLocalDate().monthValue - 1
    dayState.intValue = newDateKey.toLocalDate().dayOfMonth
}

@Composable
private fun BpStatsRow(
    records: List<BloodPressureEntity>,
    summaries: List<BloodPressureDailySummaryEntity> = emptyList(),
    isDayView: Boolean = true,
) {
    val avgS: Int?
    val avgD: Int?
    val count: Int

    if (isDayView) {
        // toInt() truncates, so an average of 120.7 shows as 120.
        avgS = if (records.isNotEmpty()) records.map { it.systolic }.average().toInt() else null
        avgD = if (records.isNotEmpty()) records.map { it.diastolic }.average().toInt() else null
        count = records.size
    } else {
        // Outside day view this averages the per-day averages without weighting by count: a day of
        // one 120 reading and a day of three 140 readings gives 130, not 135.
        avgS = if (summaries.isNotEmpty()) summaries.map { it.avgSystolic }.average().toInt() else null
        avgD = if (summaries.isNotEmpty()) summaries.map { it.avgDiastolic }.average().toInt() else null
        // The total is the sum of the per-day counts, not the number of summary rows.
        count = summaries.sumOf { it.count }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            BpStatCell(
                label = stringResource(R.string.bp_detail_avg_systolic),
                value = avgS?.toString() ?: "--",
                unit = "mmHg",
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(52.dp)
                    .background(dividerThin),
            )
            BpStatCell(
                label = stringResource(R.string.bp_detail_avg_diastolic),
                value = avgD?.toString() ?: "--",
                unit = "mmHg",
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(52.dp)
                    .background(dividerThin),
            )
            BpStatCell(
                label = stringResource(R.string.bp_detail_measure_count),
                value = if (count > 0) count.toString() else "--",
                unit = stringResource(R.string.bp_detail_unit_times),
                modifier = Modifier.weight(1f),
            )
        }
    }
}
