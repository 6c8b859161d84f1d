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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.infoBlue
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textSecondary
import com.oblafen.ring.ui.theme.textTertiary
import java.util.Calendar

// Blood pressure chart card: orders the records and summaries, builds the chart points for the
// selected tab, and lays out the title, legend, chart and time axis labels.
@Composable
private fun BpChartCard(
    records: List<BloodPressureEntity>,
    summaries: List<BloodPressureDailySummaryEntity> = emptyList(),
    weeklySummaries: List<BloodPressureWeeklySummary> = emptyList(),
    startTime: Long,
    endTime: Long,
    selectedTab: BpDetailTab = BpDetailTab.DAY,
) {
    // Points are plotted in list order, so each input is sorted by time first. Sorting runs again
    // only when a new list instance arrives.
    val sortedRecords = remember(records) { records.sortedBy { it.timestamp } }
    val sortedSummaries = remember(summaries) { summaries.sortedBy { it.dateKey } }
    val sortedWeekly = remember(weeklySummaries) { weeklySummaries.sortedBy { it.startTime } }
    val formatter = rememberAppTimeFormatter()
    val title = when (selectedTab) {
        BpDetailTab.DAY -> stringResource(R.string.bp_detail_24h_trend)
        BpDetailTab.WEEK -> stringResource(R.string.detail_daily_avg_trend)
        BpDetailTab.MONTH -> stringResource(R.string.detail_weekly_avg_trend)
    }
    // Points are rebuilt only when the tab or one of the sorted lists changes.
    val points = remember(selectedTab, sortedRecords, sortedSummaries, sortedWeekly) {
        when (selectedTab) {
            BpDetailTab.DAY -> sortedRecords.map {
                BloodPressureChartPoint(
                    timestamp = it.timestamp,
                    systolic = it.systolic,
                    diastolic = it.diastolic,
                    label = formatter.formatTime(it.timestamp),
                )
            }
            // The label is dateKey without its first five characters. A key shorter than five
            // characters throws.
            BpDetailTab.WEEK -> sortedSummaries.map {
                BloodPressureChartPoint(
                    timestamp = bloodPressureDateKeyToNoon(it.dateKey),
                    systolic = it.avgSystolic,
                    diastolic = it.avgDiastolic,
                    label = it.dateKey.substring(5),
                )
            }
            // Weeks with no readings have null averages. They become 0 here and the filter drops
            // them, so a gap is never drawn as a zero point. Each week is placed at the midpoint
            // of its start and end time.
            BpDetailTab.MONTH -> sortedWeekly.map {
                BloodPressureChartPoint(
                    timestamp = (it.startTime + it.endTime) / 2,
                    systolic = it.avgSystolic ?: 0,
                    diastolic = it.avgDiastolic ?: 0,
                    label = it.label,
                )
            }.filter { it.systolic > 0 && it.diastolic > 0 }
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
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(title, color = textPrimary, style = MaterialTheme.typography.titleSmall)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(6.dp).clip(RingRadius.pill).background(gold))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.bp_detail_systolic), color = textSecondary, style = MaterialTheme.typography.labelSmall)
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(6.dp).clip(RingRadius.pill).background(infoBlue))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.bp_detail_diastolic), color = textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Box(modifier = Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.TopStart) {
            BloodPressureLineChart(points, startTime, endTime)
        }

        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            val totalSpan = endTime - startTime
            val weekdays = listOf(
                stringResource(R.string.detail_weekday_sun),
                stringResource(R.string.detail_weekday_mon),
                stringResource(R.string.detail_weekday_tue),
                stringResource(R.string.detail_weekday_wed),
                stringResource(R.string.detail_weekday_thu),
                stringResource(R.string.detail_weekday_fri),
                stringResource(R.string.detail_weekday_sat),
            )
            // Five evenly spaced axis labels: time of day up to a day, weekday up to a week, else month/day.
            val labels = (0..4).map { i ->
                val t = startTime + i * totalSpan / 4
                // Calendar.getInstance uses the device's default time zone, so weekday and date
                // labels follow local time.
                val cal = Calendar.getInstance().apply { timeInMillis = t }
                when {
                    // Thresholds are 86,400,000 ms (one day) and 604,800,000 ms (one week). A span
                    // of exactly 24 h still shows times of day. For example, a 24 h span gives
                    // labels at 0, 6, 12, 18 and 24 h. Longer spans show month/day, with
                    // Calendar.MONTH's zero-based value shifted by one.
                    totalSpan <= 24 * 3600_000L -> formatter.formatTime(cal.timeInMillis)
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the
                    // Sunday-first weekdays list.
                    totalSpan <= 7 * 24 * 3600_000L -> weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1]
                    else -> "${cal.get(Calendar.MONTH) + 1}/${cal.get(Calendar.DAY_OF_MONTH)}"
                }
            }
            // SpaceBetween puts the first label at the start edge and the last at the end edge.
            // This lines them up with startTime and endTime under the chart.
            labels.forEach { Text(it, color = textTertiary, style = MaterialTheme.typography.labelSmall) }
        }
    }
}
