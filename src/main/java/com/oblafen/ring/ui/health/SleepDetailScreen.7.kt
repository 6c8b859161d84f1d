package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary

// A titled card with min, average and max summary figures and, when
// enabled, a line chart of the sleep metric over the session time range.
@Composable
private fun SleepMetricChartCard(
    title: String,
    sessions: List<SleepSessionEntity>,
    points: List<SleepMetricPoint>,
    startTime: Long,
    endTime: Long,
    lineColor: Color,
    minColor: Color,
    avgColor: Color,
    maxColor: Color,
    showChart: Boolean = true,
    valueFormatter: (Int) -> String
) {
    // Sorted once per list instance, so the filter and the chart receive points and sessions in
    // time order.
    val sortedSessions = remember(sessions) { sessions.sortedBy { it.startTime } }
    val sortedPoints = remember(points) { points.sortedBy { it.timestamp } }
    val formatter = rememberAppTimeFormatter()
    val minLabel = stringResource(R.string.sleep_stat_min)
    val avgLabel = stringResource(R.string.sleep_stat_avg)
    val maxLabel = stringResource(R.string.sleep_stat_max)
    val noDataText = stringResource(R.string.sleep_no_metric_data)
    val sleepPoints = remember(sortedPoints, sortedSessions) {
        // The min, avg and max figures and the chart all use these filtered points, never the raw
        // list.
        filterRecordsInSleep(sortedPoints, sortedSessions) { it.timestamp }
    }
    // Once any kept point or session exists, the range comes from the data and the
    // startTime/endTime parameters are ignored. Those parameters are used only when both lists are
    // empty.
    val chartRange = remember(sleepPoints, sortedSessions, startTime, endTime) {
        val timeValues = buildList {
            sleepPoints.forEach { add(it.timestamp) }
            sortedSessions.forEach {
                add(it.startTime)
                add(it.endTime)
            }
        }
        // timeValues is non-empty in the else branch, so the Elvis fallbacks there never apply.
        if (timeValues.isEmpty()) {
            startTime to endTime
        } else {
            val actualStart = timeValues.minOrNull() ?: startTime
            val actualEnd = timeValues.maxOrNull() ?: endTime
            // Pad the range by one hour on each side.
            (actualStart - 3_600_000L) to (actualEnd + 3_600_000L)
        }
    }
    // The 0 fallbacks are never displayed, because an empty list shows "--" and no axis is built.
    val minValue = sleepPoints.minOfOrNull { it.value } ?: 0
    val maxValue = sleepPoints.maxOfOrNull { it.value } ?: 0
    // Integer division truncates the average. Example: values 60 and 61 give 60.
    val avgValue = if (sleepPoints.isEmpty()) 0 else sleepPoints.sumOf { it.value } / sleepPoints.size

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .padding(14.dp)
    ) {
        Text(text = title, style = MaterialTheme.typography.titleSmall, color = textPrimary)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SleepMetricSummaryItem(
                value = if (sleepPoints.isEmpty()) "--" else valueFormatter(minValue),
                label = minLabel,
                color = minColor,
                highlight = false
            )
            SleepMetricSummaryItem(
                value = if (sleepPoints.isEmpty()) "--" else valueFormatter(avgValue),
                label = avgLabel,
                color = avgColor,
                highlight = true
            )
            SleepMetricSummaryItem(
                value = if (sleepPoints.isEmpty()) "--" else valueFormatter(maxValue),
                label = maxLabel,
                color = maxColor,
                highlight = false
            )
        }
        // With showChart false, the time labels are hidden along with the chart.
        if (showChart) {
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.TopStart
            ) {
                if (sleepPoints.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = noDataText, color = textTertiary, style = MaterialTheme.typography.labelMedium)
                    }
                } else {
                    // The axis is rebuilt only when the min or max changes.
                    val chartAxis = remember(minValue, maxValue) {
                        buildSleepMetricAxis(minValue = minValue, maxValue = maxValue)
                    }
                    SleepMetricLineChart(
                        points = sleepPoints,
                        sessions = sortedSessions,
                        startTime = chartRange.first,
                        endTime = chartRange.second,
                        axis = chartAxis,
                        lineColor = lineColor,
                        valueFormatter = valueFormatter
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                repeat(7) { index ->
                    val timeStamp = chartRange.first + ((chartRange.second - chartRange.first) / 6) * index
                    Text(
                        text = formatter.formatTime(timeStamp),
                        color = textTertiary,
                        fontSize = 9.sp
                    )
                }
            }
        }
    }
}
