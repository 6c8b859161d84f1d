/*
 * Shows the steps detail page for a day, week or month from the activity records in the query's
 * time range. Records are observed for every period. The day tab plots each record at its start
 * time, while week and month sum the records per day and place the total at noon. Those (time,
 * label, steps) triples drive the stats and the chart, and, reversed, the list.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.HealthDatePeriod
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import kotlin.math.abs
import kotlinx.coroutines.flow.flowOf

/**
 * 步数详情：日视图为当天的每条活动记录，周、月视图为每天的步数合计。
 */
@Composable
fun StepsDetailScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
) {
    val query = rememberMetricDetailQuery(mainViewModel, null)
    val userId = query.userId
    val deviceId = query.deviceId
    val period = query.period.value
    val startTime = query.startTime
    val endTime = query.endTime
    val formatter = rememberAppTimeFormatter()
    val dates = query.app.appDateProvider

    // Period is not a key here; only the user, device and time bounds decide when a new flow is
    // built.
    val records by remember(userId, deviceId, startTime, endTime) {
        if (userId != null && deviceId != null) {
            query.app.healthRepository.observeSteps(userId, deviceId, startTime, endTime)
        } else {
            flowOf(emptyList())
        }
    }.collectHealthStateWithCache(query.cacheKey("steps_records"), mainViewModel, emptyList<ActivityRecordEntity>())

    // (time, label, steps), oldest first: records on the day tab, daily totals (at noon) otherwise.
    val points = if (period == HealthDatePeriod.DAY) {
        records.map { Triple(it.startTime, formatter.formatTime(it.startTime), it.steps) }
    } else {
        // Each record is grouped by the date key of its start time. For example, records of 1,200
        // and 800 steps on one day become a single point of 2,000 at that day's noon.
        records.groupBy { dates.dateKeyOf(it.startTime) }.toSortedMap(compareBy { it.value }).map { (day, rows) ->
            Triple(dates.startOfDay(day) + 12 * 3_600_000L, day.value.substring(5), rows.sumOf { it.steps })
        }
    }
    val unit = stringResource(R.string.sport_steps_unit)
    val expanded = remember(period) { mutableStateOf(false) }

    MetricDetailPage(stringResource(R.string.home_steps_label), navController, query.period, query.selectedDate, query.today) {
        // avg is the truncated mean of the plotted values: per record on the day tab and per day
        // otherwise.
        MetricStatsRow(
            avg = points.takeIf { it.isNotEmpty() }?.map { it.third }?.average()?.toInt()?.toString(),
            max = points.maxOfOrNull { it.third }?.toString(),
            min = points.minOfOrNull { it.third }?.toString(),
            unit = unit,
        )
        Spacer(Modifier.height(16.dp))
        // The scale's top is the largest value but never below 100, so a day with 40 steps still
        // draws on a 0–100 axis.
        MetricTrendChart(
            title = stringResource(R.string.home_steps_label),
            points = points,
            startTime = startTime,
            endTime = endTime,
            minValue = 0f,
            maxValue = (points.maxOfOrNull { it.third } ?: 0).coerceAtLeast(100).toFloat(),
            timeOf = { it.first },
            valueOf = { it.third.toFloat() },
            tooltipOf = { "${it.second}  ${it.third} $unit" },
            selector = { selected ->
                { offset ->
                    val left = 30.dp.toPx()
                    // A tap's x is mapped to a time. The 30 dp left margin is skipped, the ratio
                    // is clamped to the range, and the width floor of 1 px guards a zero-width
                    // chart. With a 30 px margin and a 330 px width, x = 180 gives ratio 0.5, the
                    // midpoint.
                    val ratio = ((offset.x - left) / (size.width - left).coerceAtLeast(1f)).coerceIn(0f, 1f)
                    val target = startTime + (ratio * (endTime - startTime)).toLong()
                    // Selects the point nearest in time; with no points the selection becomes
                    // null.
                    selected.value = points.minByOrNull { abs(it.first - target) }
                }
            },
        )
        Spacer(Modifier.height(16.dp))
        // Reversed to newest first for the list, with the raw step count and an empty subtitle.
        MetricDetailList(points.reversed().map { Triple(it.second, it.third.toString(), "") }, expanded.value) { expanded.value = !expanded.value }
    }
}
