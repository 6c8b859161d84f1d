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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import java.util.Calendar

// HRV chart card: sorts its inputs, builds the chart points for the selected tab,
// and lays out the title, the line chart and the time-axis labels.
@Composable
private fun HrvChartCard(
    records: List<HrvEntity>,
    summaries: List<HrvDailySummaryEntity> = emptyList(),
    weeklySummaries: List<HrvWeeklySummary> = emptyList(),
    startTime: Long,
    endTime: Long,
    selectedTab: HrvDetailTab = HrvDetailTab.DAY,
) {
    // Sorting is remembered per list instance, so the chart points are built in ascending order.
    val sorted = remember(records) { records.sortedBy { it.timestamp } }
    val sortedSummaries = remember(summaries) { summaries.sortedBy { it.dateKey } }
    val sortedWeekly = remember(weeklySummaries) { weeklySummaries.sortedBy { it.startTime } }
    val formatter = rememberAppTimeFormatter()
    // This is Sunday-first to match the DAY_OF_WEEK lookup below.
    val weekdayNames = arrayOf(
        stringResource(R.string.detail_weekday_sun),
        stringResource(R.string.detail_weekday_mon),
        stringResource(R.string.detail_weekday_tue),
        stringResource(R.string.detail_weekday_wed),
        stringResource(R.string.detail_weekday_thu),
        stringResource(R.string.detail_weekday_fri),
        stringResource(R.string.detail_weekday_sat),
    )

    val title = when (selectedTab) {
        HrvDetailTab.DAY -> stringResource(R.string.hrv_detail_trend_label)
        HrvDetailTab.WEEK -> stringResource(R.string.detail_daily_avg_trend)
        HrvDetailTab.MONTH -> stringResource(R.string.detail_weekly_avg_trend)
    }

    val points = remember(selectedTab, sorted, sortedSummaries, sortedWeekly) {
        when (selectedTab) {
            HrvDetailTab.DAY -> sorted.map {
                HrvChartPoint(it.timestamp, it.hrvValue, formatter.formatTime(it.timestamp))
            }
            HrvDetailTab.WEEK -> sortedSummaries.map {
                // The label keeps only the characters after the fifth. A dateKey shorter than five
                // characters would throw here.
                HrvChartPoint(hrvDateKeyToNoon(it.dateKey), it.avgHrv, it.dateKey.substring(5))
            }
            // Each week is plotted at the midpoint of its range. A null average becomes 0 and is
            // then filtered out, so weeks without a positive average leave no point.
            HrvDetailTab.MONTH -> sortedWeekly
                .map { HrvChartPoint((it.startTime + it.endTime) / 2, it.avgHrv ?: 0, it.label) }
                .filter { it.value > 0 }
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
            title,
            style = MaterialTheme.typography.titleSmall,
            color = textPrimary,
        )
        Spacer(Modifier.height(8.dp))

        Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
            HrvLineChart(
                points = points,
                startTime = startTime,
                endTime = endTime,
            )
        }

        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            val duration = endTime - startTime
            val tickCount = 5
            val labels = (0 until tickCount).map { i ->
                val ts = startTime + duration * i / (tickCount - 1)
                val cal = Calendar.getInstance().apply { timeInMillis = ts }
                when {
                    // Spans up to one day show clock times, spans up to seven days show weekday
                    // names, and longer spans show month/day. Calendar.MONTH is zero-based, hence
                    // the +1.
                    duration <= 86_400_000L -> formatter.formatTime(cal.timeInMillis)
                    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting
                    // one indexes weekdayNames, which starts on Sunday.
                    duration <= 7 * 86_400_000L -> weekdayNames[cal.get(Calendar.DAY_OF_WEEK) - 1]
                    else -> "${cal.get(Calendar.MONTH) + 1}/${cal.get(Calendar.DAY_OF_MONTH)}"
                }
            }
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
