/*
 * Builds the heart-rate detail page for a selected day, week or month. A shared query supplies the
 * user, device, period, date bounds and cache keys. The page observes two flows: raw readings only
 * on the day tab, and daily summaries on the other tabs. The inactive flow yields an empty list.
 * The list rows, chart points and stats row all come from whichever list is active, and the month
 * rows first merge daily summaries into weekly ones.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.HealthDatePeriod
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import kotlinx.coroutines.flow.flowOf

/**
 * 心率趋势详情：日视图为当天的每条心率，周视图为每日汇总，月视图为按周（周一起）合并的汇总。
 */
@Composable
fun HeartRateDetailScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
    initialDateKey: String? = null,
) {
    val query = rememberMetricDetailQuery(mainViewModel, initialDateKey)
    val repository = query.app.healthRepository
    val userId = query.userId
    val deviceId = query.deviceId
    val period = query.period.value
    val (start, end) = query.bounds
    // The range is a remember key for both flows below, so a change of bounds or times re-creates
    // the observed flows.
    val range = HeartRateDateRange(start, end, end.plusDays(1), query.startTime, query.endTime)
    val formatter = rememberAppTimeFormatter()

    // A missing user or device id gives an empty flow, so the page shows no data instead of
    // querying.
    val records by remember(userId, deviceId, range, period) {
        if (period == HealthDatePeriod.DAY && userId != null && deviceId != null) {
            repository.observeHeartRate(userId, deviceId, range.startTime, range.endTime)
        } else {
            flowOf(emptyList())
        }
    }.collectHealthStateWithCache(query.cacheKey("hr_records"), mainViewModel, emptyList<HeartRateEntity>())
    val summaries by remember(userId, deviceId, range, period) {
        if (period != HealthDatePeriod.DAY && userId != null && deviceId != null) {
            repository.observeHeartRateDailySummary(userId, deviceId, range.startDateKey.value, range.endDateKey.value)
        } else {
            flowOf(emptyList())
        }
    }.collectHealthStateWithCache(query.cacheKey("hr_summaries"), mainViewModel, emptyList<HeartRateDailySummaryEntity>())

    val maxFormat = stringResource(R.string.health_stat_max_format)
    val minFormat = stringResource(R.string.health_stat_min_format)
    // Maps a date key to its start of day plus 43,200,000 ms (12 hours). A day that starts at T is
    // therefore plotted and sorted at T + 43,200,000, the middle of that day.
    val noon = { dateKey: String -> query.app.appDateProvider.startOfDay(DateKey(dateKey)) + 12 * 3_600_000L }
    // Rows are newest first: readings on the day tab, days on the week tab, weeks on the month tab.
    val items = when (period) {
        HealthDatePeriod.DAY -> records.sortedByDescending { it.timestamp }
            .map { HeartRateDetailItem(it.timestamp, formatter.formatTime(it.timestamp), it.bpm, "") }
        // Days whose average is 0 are dropped. The row title is the date key with its first five
        // characters removed.
        HealthDatePeriod.WEEK -> summaries.filter { it.avgBpm > 0 }.sortedByDescending { it.dateKey }.map {
            HeartRateDetailItem(noon(it.dateKey), it.dateKey.substring(5), it.avgBpm, maxFormat.format(it.maxBpm) + " · " + minFormat.format(it.minBpm))
        }
        // A week without an average shows 0. The subtitle joins only the max and min values that
        // are present.
        HealthDatePeriod.MONTH -> aggregateHeartRateWeeklySummaries(summaries) { noon(it) }.sortedByDescending { it.startTime }.map {
            HeartRateDetailItem(it.startTime, it.label, it.avgBpm ?: 0, listOfNotNull(it.maxBpm?.let { v -> maxFormat.format(v) }, it.minBpm?.let { v -> minFormat.format(v) }).joinToString(" · "))
        }
    }
    // The list is newest first, but the chart needs points in ascending time order, so they are
    // re-sorted here.
    val points = items.map { HeartRateChartPoint(it.sortTime, it.value, it.title) }.sortedBy { it.timestamp }
    // On the week and month tabs, the stats row uses these nonzero days, not the weekly
    // aggregates.
    val days = summaries.filter { it.avgBpm > 0 }
    // Keyed on the period, so the expanded or collapsed state resets whenever the tab changes.
    val expanded = remember(period) { HeartRateDetailListIsExpanded() }

    MetricDetailPage(stringResource(R.string.hr_measure_title), navController, query.period, query.selectedDate, query.today) {
        // On non-day tabs the average is a plain mean of daily averages, unweighted by reading
        // count. The minimum skips zero values. Each stat is null when its list is empty.
        MetricStatsRow(
            avg = (if (period == HealthDatePeriod.DAY) records.map { it.bpm } else days.map { it.avgBpm }).takeIf { it.isNotEmpty() }?.average()?.toInt()?.toString(),
            max = (if (period == HealthDatePeriod.DAY) records.maxOfOrNull { it.bpm } else days.maxOfOrNull { it.maxBpm })?.toString(),
            min = (if (period == HealthDatePeriod.DAY) records.minOfOrNull { it.bpm } else days.filter { it.minBpm > 0 }.minOfOrNull { it.minBpm })?.toString(),
            unit = "bpm",
        )
        Spacer(Modifier.height(16.dp))
        // The y axis is fixed at 40–180 bpm, and the x axis spans the range's start and end times.
        MetricTrendChart(
            title = stringResource(
                when (period) {
                    HealthDatePeriod.DAY -> R.string.hr_measure_title
                    HealthDatePeriod.WEEK -> R.string.detail_daily_avg_trend
                    HealthDatePeriod.MONTH -> R.string.detail_weekly_avg_trend
                },
            ),
            points = points,
            startTime = range.startTime,
            endTime = range.endTime,
            minValue = 40f,
            maxValue = 180f,
            timeOf = { it.timestamp },
            valueOf = { it.bpm.toFloat() },
            tooltipOf = { "${it.label}  ${it.bpm} bpm" },
            selector = { selected -> HeartRateLineChartSelector(this, range.endTime, range.startTime, points, selected) },
        )
        Spacer(Modifier.height(16.dp))
        // Each row becomes title, value text and subtitle. Tapping the list flips the shared
        // expanded flag.
        MetricDetailList(items.map { Triple(it.title, it.value.toString(), it.sub) }, expanded.value) { expanded.value = !expanded.value }
    }
}

/** Month view: daily summaries merged per Monday-based week, averages weighted by reading count. */
private fun aggregateHeartRateWeeklySummaries(
    summaries: List<HeartRateDailySummaryEntity>,
    noonOf: (String) -> Long,
): List<HeartRateWeeklySummary> =
    summaries.filter { it.count > 0 }.groupBy { weekMonday(it.dateKey) }.toSortedMap().map { (monday, days) ->
        val sorted = days.sortedBy { it.dateKey }
        // Days with a count of 0 were filtered out, so every group's count is positive and the
        // division below never hits zero. Example: days averaging 60 over 10 readings and 80 over
        // 30 give (600 + 2400) / 40 = 75, using integer division.
        val count = sorted.sumOf { it.count }
        // The times are noon of the Monday and of Monday plus six days. The label uses only the
        // first and last days present in the data. Awake and resting values are plain means of
        // nonzero days, or null when there are none.
        HeartRateWeeklySummary(
            startTime = noonOf(monday.toString()),
            endTime = noonOf(monday.plusDays(6).toString()),
            label = weekLabel(sorted.first().dateKey, sorted.last().dateKey),
            avgBpm = sorted.sumOf { it.avgBpm * it.count } / count,
            awakeAvgBpm = sorted.map { it.awakeAvgBpm }.filter { it > 0 }.takeIf { it.isNotEmpty() }?.average()?.toInt(),
            maxBpm = sorted.maxOfOrNull { it.maxBpm },
            minBpm = sorted.filter { it.minBpm > 0 }.minOfOrNull { it.minBpm },
            restingBpm = sorted.map { it.restingBpm }.filter { it > 0 }.takeIf { it.isNotEmpty() }?.average()?.toInt(),
            count = count,
        )
    }
