package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary

@Composable
private fun BoChartCard(
    records: List<BloodOxygenEntity>,
    summaries: List<BloodOxygenDailySummaryEntity> = emptyList(),
    weeklySummaries: List<BloodOxygenWeeklySummary> = emptyList(),
    startTime: Long,
    endTime: Long,
    selectedTab: BoDetailTab = BoDetailTab.DAY,
) {
    // Sorted by time so the line is drawn left to right. The sort reruns only when the list
    // instance changes.
    val sortedRecords = remember(records) { records.sortedBy { it.timestamp } }
    val sortedSummaries = remember(summaries) { summaries.sortedBy { it.dateKey } }
    val sortedWeekly = remember(weeklySummaries) { weeklySummaries.sortedBy { it.startTime } }
    val formatter = rememberAppTimeFormatter()

    val trendTitle = when (selectedTab) {
        BoDetailTab.DAY -> stringResource(R.string.bo_detail_trend_label)
        BoDetailTab.WEEK -> stringResource(R.string.detail_daily_avg_trend)
        BoDetailTab.MONTH -> stringResource(R.string.detail_weekly_avg_trend)
    }

    val chartPoints = remember(selectedTab, sortedRecords, sortedSummaries, sortedWeekly) {
        when (selectedTab) {
            BoDetailTab.DAY -> sortedRecords.map { BloodOxygenChartPoint(it.timestamp, it.spo2, formatter.formatTime(it.timestamp)) }
            // Each day is plotted at the time bloodOxygenDateKeyToNoon gives. The label drops the
            // first five characters of the key, so a key shorter than five characters throws.
            BoDetailTab.WEEK -> sortedSummaries.map { s -> BloodOxygenChartPoint(bloodOxygenDateKeyToNoon(s.dateKey), s.avgSpo2, s.dateKey.substring(5)) }
            // Weeks with no average become 0 and are then dropped, so an empty week is left out
            // rather than plotted as 0%. Each week is placed at the midpoint of its start and end.
            BoDetailTab.MONTH -> sortedWeekly.map { w -> BloodOxygenChartPoint((w.startTime + w.endTime) / 2, w.avgSpo2 ?: 0, w.label) }.filter { it.spo2 > 0 }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .padding(14.dp),
    ) {
        Text(
            trendTitle,
            style = MaterialTheme.typography.titleSmall,
            color = textPrimary,
        )
        Spacer(Modifier.height(8.dp))

        Box(
            Modifier
                .fillMaxWidth()
                .height(180.dp),
        ) {
            BloodOxygenLineChart(
                points = chartPoints,
                startTime = startTime,
                endTime = endTime,
            )
        }

        Spacer(Modifier.height(6.dp))

        // Axis labels: time of day for ranges up to a day, weekday up to a week, otherwise month/day.
        val durationMs = endTime - startTime
        val tickCount = 5
        // Five evenly spaced ticks, the first at startTime and the last at endTime. A 24-hour
        // range gives 0, 6, 12, 18 and 24 hours. The multiply comes before the divide, so the Long
        // division loses only sub-millisecond precision.
        val labels = (0 until tickCount).map { i ->
            val cal = java.util.Calendar.getInstance().also { it.timeInMillis = startTime + i * durationMs / (tickCount - 1) }
            when {
                // 86_400_000 ms is 24 hours and 604_800_000 ms is 7 days; both bounds are
                // inclusive.
                durationMs <= 86_400_000L -> formatter.formatTime(cal.timeInMillis)
                durationMs <= 604_800_000L -> {
                    val names = arrayOf(
                        stringResource(R.string.detail_weekday_sun),
                        stringResource(R.string.detail_weekday_mon),
                        stringResource(R.string.detail_weekday_tue),
                        stringResource(R.string.detail_weekday_wed),
                        stringResource(R.string.detail_weekday_thu),
                        stringResource(R.string.detail_weekday_fri),
                        stringResource(R.string.detail_weekday_sat),
                    )
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the
                    // Sunday-first array.
                    names[cal.get(java.util.Calendar.DAY_OF_WEEK) - 1]
                }
                else -> "${cal.get(java.util.Calendar.MONTH) + 1}/${cal.get(java.util.Calendar.DAY_OF_MONTH)}"
            }
        }
        // SpaceBetween pins the first and last labels to the edges, matching the ticks at
        // startTime and endTime.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEach { label ->
                Text(
                    text = label,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
