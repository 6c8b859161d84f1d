package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin

// HRV hero card: a bordered box that shows the average, maximum and minimum HRV values,
// taken from raw records on a day view or from daily summaries otherwise.
@Composable
fun HrvHeroCard(
    records: List<HrvEntity>,
    summaries: List<HrvDailySummaryEntity> = emptyList(),
    isDayView: Boolean = true
) {
    val avg: Int?
    val max: Int?
    val min: Int?
    if (isDayView) {
        // Without the empty check, average() would return NaN, and NaN.toInt() gives 0, so an
        // empty day would show 0 instead of "--". toInt() truncates, so 52.7 shows as 52.
        avg = records.takeIf { it.isNotEmpty() }?.map { it.hrvValue }?.average()?.toInt()
        max = records.maxOfOrNull { it.hrvValue }
        min = records.minOfOrNull { it.hrvValue }
    } else {
        // This averages the daily averages without weighting by record count, so days averaging 40
        // and 60 give 50.
        avg = summaries.takeIf { it.isNotEmpty() }?.map { it.avgHrv }?.average()?.toInt()
        // The span's maximum and minimum come from the daily extremes, not from raw records.
        max = summaries.maxOfOrNull { it.maxHrv }
        min = summaries.minOfOrNull { it.minHrv }
    }

    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // A null value appears as "--".
            StatCell(stringResource(R.string.hrv_detail_avg), avg?.toString() ?: "--", "ms", Modifier.weight(1f))
            Box(modifier = Modifier.width(1.dp).fillMaxWidth().background(dividerThin))
            StatCell(stringResource(R.string.hrv_detail_max), max?.toString() ?: "--", "ms", Modifier.weight(1f))
            Box(modifier = Modifier.width(1.dp).fillMaxWidth().background(dividerThin))
            StatCell(stringResource(R.string.hrv_detail_min), min?.toString() ?: "--", "ms", Modifier.weight(1f))
        }
    }
}
