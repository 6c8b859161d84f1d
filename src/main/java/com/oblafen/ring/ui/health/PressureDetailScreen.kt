/*
 * Shows the pressure detail page for a selected day, week or month. A shared query supplies the
 * user, device, period and bounds. The day tab observes individual readings, while week and month
 * observe daily summaries, so only one of the two flows queries the repository at a time. Both
 * become newest-first rows that feed the list directly, and the trend chart after re-sorting them
 * oldest first. On the month tab, days are first merged into weekly rows.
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
import com.oblafen.ring.data.local.entity.PressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.HealthDatePeriod
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import kotlinx.coroutines.flow.flowOf

/**
 * 压力趋势详情：日视图为当天每条压力值（标注放松/正常/偏高），周视图为每日汇总，月视图为按周合并的汇总。
 */
@Composable
fun PressureDetailScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
) {
    val query = rememberMetricDetailQuery(mainViewModel, null)
    val repository = query.app.healthRepository
    val userId = query.userId
    val deviceId = query.deviceId
    val period = query.period.value
    val (start, end) = query.bounds
    val range = PressureDateRange(start, end, end.plusDays(1), query.startTime, query.endTime)
    val formatter = rememberAppTimeFormatter()

    // Keyed on the range and period, so a new flow is built when either changes. Off the day tab
    // this emits an empty list, which leaves the summary flow below as the only repository query.
    val records by remember(userId, deviceId, range, period) {
        if (period == HealthDatePeriod.DAY && userId != null && deviceId != null) {
            repository.observePressure(userId, deviceId, range.startTime, range.endTime)
        } else {
            flowOf(emptyList())
        }
    }.collectHealthStateWithCache(query.cacheKey("pressure_records"), mainViewModel, emptyList<PressureEntity>())
    // Mirrors the readings flow: it is active only on week and month, queried by date-key strings,
    // and cached under a key separate from the readings.
    val summaries by remember(userId, deviceId, range, period) {
        if (period != HealthDatePeriod.DAY && userId != null && deviceId != null) {
            repository.observePressureDailySummary(userId, deviceId, range.startDateKey.value, range.endDateKey.value)
        } else {
            flowOf(emptyList())
        }
    }.collectHealthStateWithCache(query.cacheKey("pressure_summaries"), mainViewModel, emptyList<PressureDailySummaryEntity>())

    // Covers every value pressureClass can return, so the getValue lookup in the list rows always
    // finds a label.
    val classText = mapOf(
        PressureClass.NO_CLASS to stringResource(R.string.pressure_measure_unknown),
        PressureClass.RELAXED to stringResource(R.string.pressure_measure_relaxed),
        PressureClass.MEDIUM to stringResource(R.string.pressure_measure_normal),
        PressureClass.HIGH to stringResource(R.string.pressure_measure_high),
    )
    val countFormat = stringResource(R.string.detail_count_format)
    // Anchors a date key at 12:00 of that day (start of day plus 43,200,000 ms), so summary points
    // sit mid-day on the chart's time axis.
    val noon = { dateKey: String -> query.app.appDateProvider.startOfDay(DateKey(dateKey)) + 12 * 3_600_000L }
    // Days with no readings are dropped before anything else. This keeps every weekly reading
    // count above zero, so the weighted average in aggregatePressureWeeklySummaries never divides
    // by zero.
    val days = summaries.filter { it.count > 0 }
    // Rows are newest first: readings on the day tab, days on the week tab, weeks on the month tab.
    val items = when (period) {
        HealthDatePeriod.DAY -> records.sortedByDescending { it.timestamp }.map {
            PressureDetailItem(it.timestamp, formatter.formatTime(it.timestamp), it.pressureValue, PressureDetailSub.Classify(pressureClass(it.pressureValue)))
        }
        HealthDatePeriod.WEEK -> days.sortedByDescending { it.dateKey }.map {
            // The title keeps the date key from its sixth character on, and the subtitle is that
            // day's reading count.
            PressureDetailItem(noon(it.dateKey), it.dateKey.substring(5), it.avgPressure, PressureDetailSub.Text(countFormat.format(it.count)))
        }
        HealthDatePeriod.MONTH -> aggregatePressureWeeklySummaries(days, noon).sortedByDescending { it.startTime }.map {
            PressureDetailItem(it.startTime, it.label, it.avgPressure ?: 0f, PressureDetailSub.Text(countFormat.format(it.count)))
        }
    }
    // Re-sorted oldest first because items are newest first; the chart and the list show the same
    // rows.
    val points = items.map { PressureChartPoint(it.sortTime, it.value, it.title) }.sortedBy { it.timestamp }
    // Off the day tab, the mean below is taken over daily averages without weighting by count. For
    // example, days of 40 over 9 readings and 70 over 1 reading give 55 here, but 43 in a weekly
    // row.
    val values = if (period == HealthDatePeriod.DAY) records.map { it.pressureValue } else days.map { it.avgPressure }
    // Resets to collapsed whenever the period changes.
    val expanded = remember(period) { mutableStateOf(false) }

    MetricDetailPage(stringResource(R.string.pressure_measure_title), navController, query.period, query.selectedDate, query.today) {
        // Values are truncated to whole numbers and left null when there is no data. Off the day
        // tab, max and min come from each day's extremes rather than from the daily averages.
        MetricStatsRow(
            avg = values.takeIf { it.isNotEmpty() }?.average()?.toInt()?.toString(),
            max = (if (period == HealthDatePeriod.DAY) values.maxOrNull() else days.maxOfOrNull { it.maxPressure })?.toInt()?.toString(),
            min = (if (period == HealthDatePeriod.DAY) values.minOrNull() else days.minOfOrNull { it.minPressure })?.toInt()?.toString(),
            unit = "",
        )
        Spacer(Modifier.height(16.dp))
        MetricTrendChart(
            title = stringResource(
                when (period) {
                    HealthDatePeriod.DAY -> R.string.pressure_measure_unit
                    HealthDatePeriod.WEEK -> R.string.detail_daily_avg_trend
                    HealthDatePeriod.MONTH -> R.string.detail_weekly_avg_trend
                },
            ),
            points = points,
            startTime = range.startTime,
            endTime = range.endTime,
            minValue = 0f,
            maxValue = 100f,
            timeOf = { it.timestamp },
            valueOf = { it.value },
            tooltipOf = { "${it.label}  ${it.value.toInt()}" },
            selector = { selected -> PressureChartSelector(this, range.endTime, range.startTime, points, selected) },
        )
        Spacer(Modifier.height(16.dp))
        MetricDetailList(
            items.map { item ->
                val sub = when (val s = item.sub) {
                    is PressureDetailSub.Classify -> classText.getValue(s.key)
                    is PressureDetailSub.Text -> s.value
                }
                // toInt truncates, so a reading of 59.8 is listed as 59 while its label still
                // comes from the untruncated value (normal).
                Triple(item.title, item.value.toInt().toString(), sub)
            },
            expanded.value,
        ) { expanded.value = !expanded.value }
    }
}

/** Same bands as the measurement screen: below 30 relaxed, below 60 normal, otherwise high. */
private fun pressureClass(value: Float): PressureClass = when {
    // Zero and negative values stay unclassified. Each boundary belongs to the upper band: 29.9 is
    // relaxed, 30 is normal and 60 is high.
    value <= 0f -> PressureClass.NO_CLASS
    value < 30f -> PressureClass.RELAXED
    value < 60f -> PressureClass.MEDIUM
    else -> PressureClass.HIGH
}

/** Month view: daily summaries merged per Monday-based week, the average weighted by reading count. */
private fun aggregatePressureWeeklySummaries(
    days: List<PressureDailySummaryEntity>,
    noonOf: (String) -> Long,
): List<PressureWeeklySummary> =
    days.groupBy { weekMonday(it.dateKey) }.toSortedMap().map { (monday, week) ->
        val sorted = week.sortedBy { it.dateKey }
        val count = sorted.sumOf { it.count }
        // For example, a day averaging 40 over 2 readings and one averaging 70 over 1 reading give
        // (80 + 70) / 3 = 50. The label spans only the days present, while the times cover Monday
        // to Sunday at noon.
        PressureWeeklySummary(
            startTime = noonOf(monday.toString()),
            endTime = noonOf(monday.plusDays(6).toString()),
            label = weekLabel(sorted.first().dateKey, sorted.last().dateKey),
            avgPressure = (sorted.sumOf { (it.avgPressure * it.count).toDouble() } / count).toFloat(),
            maxPressure = sorted.maxOf { it.maxPressure },
            minPressure = sorted.minOf { it.minPressure },
            count = count,
        )
    }
