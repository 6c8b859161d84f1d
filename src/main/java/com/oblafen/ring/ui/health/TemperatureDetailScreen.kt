/*
 * Shows the body-temperature detail page for a day, week or month, and can start from a given date
 * key. The day tab observes individual readings, while week and month observe daily summaries, and
 * month merges days into weekly rows. Chart points are built once and sorted, then reused in
 * reverse for the month list. Day and week lists are built from the source rows, with a status or
 * a min–max range as subtitle. Values are handled in Celsius and converted through the unit
 * formatter only when shown.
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
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.HealthDatePeriod
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.common.rememberUnitFormatter
import kotlinx.coroutines.flow.flowOf

/**
 * 体温趋势详情：日视图为当天每条体温（标注偏低/正常/偏高），周视图为每日汇总，月视图为按周合并的汇总。
 * 数值按用户的温度单位显示。
 */
@Composable
fun TemperatureDetailScreen(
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
    val range = TemperatureDateRange(start, end, end.plusDays(1), query.startTime, query.endTime)
    val formatter = rememberAppTimeFormatter()
    val units = rememberUnitFormatter()
    // Formats a Celsius value in the user's unit, joining value and unit text without a space.
    val show = { celsius: Float -> units.formatTemperatureCelsius(celsius.toDouble()).let { it.valueText + it.unitText } }

    // Supplies readings only on the day tab and an empty list otherwise; the summary flow below
    // does the reverse.
    val records by remember(userId, deviceId, range, period) {
        if (period == HealthDatePeriod.DAY && userId != null && deviceId != null) {
            repository.observeTemperature(userId, deviceId, range.startTime, range.endTime)
        } else {
            flowOf(emptyList())
        }
    }.collectHealthStateWithCache(query.cacheKey("temp_records"), mainViewModel, emptyList<TemperatureEntity>())
    val summaries by remember(userId, deviceId, range, period) {
        if (period != HealthDatePeriod.DAY && userId != null && deviceId != null) {
            repository.observeTemperatureDailySummary(userId, deviceId, range.startDateKey.value, range.endDateKey.value)
        } else {
            flowOf(emptyList())
        }
    }.collectHealthStateWithCache(query.cacheKey("temp_summaries"), mainViewModel, emptyList<TemperatureDailySummaryEntity>())

    val statusText = mapOf(
        TemperatureDetailStatus.LOW to stringResource(R.string.health_temperature_low),
        TemperatureDetailStatus.NORMAL to stringResource(R.string.health_temperature_normal),
        TemperatureDetailStatus.HIGH to stringResource(R.string.health_temperature_high),
    )
    val noon = { dateKey: String -> query.app.appDateProvider.startOfDay(DateKey(dateKey)) + 12 * 3_600_000L }
    // Dropping empty days keeps each weekly count, and the period's count sum, above zero for the
    // weighted averages.
    val days = summaries.filter { it.count > 0 }
    // Newest first; the chart points carry the same values in time order.
    val points = when (period) {
        HealthDatePeriod.DAY -> records.map { TemperatureChartPoint(it.timestamp, it.temperature, formatter.formatTime(it.timestamp)) }
        HealthDatePeriod.WEEK -> days.map { TemperatureChartPoint(noon(it.dateKey), it.avgTemperature, it.dateKey.substring(5)) }
        HealthDatePeriod.MONTH -> aggregateTemperatureWeeklySummaries(days, noon)
            .map { TemperatureChartPoint(it.startTime, it.avgTemperature, it.label) }
    }.sortedWith(TemperatureTrendChartTimestampComparator())
    // The day list flags each reading as low, normal or high, and the week list shows each day's
    // min–max range as its subtitle.
    val items = when (period) {
        HealthDatePeriod.DAY -> records.sortedByDescending { it.timestamp }.map {
            TemperatureListItem(formatter.formatTime(it.timestamp), it.temperature, statusText.getValue(temperatureStatus(it.temperature)))
        }
        HealthDatePeriod.WEEK -> days.sortedByDescending { it.dateKey }.map {
            TemperatureListItem(it.dateKey.substring(5), it.avgTemperature, "${show(it.minTemperature)} – ${show(it.maxTemperature)}")
        }
        // Month rows reuse the sorted points in reverse, so they carry the weekly labels and
        // averages and have no subtitle.
        HealthDatePeriod.MONTH -> points.reversed().map { TemperatureListItem(it.label, it.value, "") }
    }
    // Day stats come from raw readings along with the times of the highest and lowest; on ties the
    // first such reading in the list gives the time.
    val stat = if (period == HealthDatePeriod.DAY) {
        TemperatureStat(
            max = records.maxOfOrNull { it.temperature },
            avg = records.takeIf { it.isNotEmpty() }?.map { it.temperature }?.average()?.toFloat(),
            min = records.minOfOrNull { it.temperature },
            maxTime = records.maxByOrNull { it.temperature }?.let { formatter.formatTime(it.timestamp) },
            minTime = records.minByOrNull { it.temperature }?.let { formatter.formatTime(it.timestamp) },
        )
    } else {
        // The period average is weighted by reading count. Days of 36.4 over 3 readings and 36.8
        // over 1 reading give (109.2 + 36.8) / 4 = 36.5.
        TemperatureStat(
            max = days.maxOfOrNull { it.maxTemperature },
            avg = days.takeIf { it.isNotEmpty() }?.let { d -> d.sumOf { (it.avgTemperature * it.count).toDouble() } / d.sumOf { it.count } }?.toFloat(),
            min = days.minOfOrNull { it.minTemperature },
            maxTime = null,
            minTime = null,
        )
    }
    // The tap handler maps taps over the span of the readings, so the chart is drawn over that span.
    val chartStart = points.firstOrNull()?.timestamp ?: range.startTime
    // A single point, or points that share one timestamp, widens the span to 24 hours from the
    // first point. With no points the span starts at the range start.
    val chartEnd = points.lastOrNull()?.timestamp?.takeIf { it > chartStart } ?: (chartStart + 24 * 3_600_000L)
    val expanded = remember(period) { mutableStateOf(false) }

    MetricDetailPage(stringResource(R.string.temp_measure_title), navController, query.period, query.selectedDate, query.today) {
        // The unit argument is empty because show already appends the unit.
        MetricStatsRow(stat.avg?.let(show), stat.max?.let(show), stat.min?.let(show), "")
        Spacer(Modifier.height(16.dp))
        // The axis is fixed at 34–40 in Celsius, since points hold Celsius values; tooltips
        // convert through show.
        MetricTrendChart(
            title = stringResource(
                when (period) {
                    HealthDatePeriod.DAY -> R.string.temp_measure_title
                    HealthDatePeriod.WEEK -> R.string.detail_daily_avg_trend
                    HealthDatePeriod.MONTH -> R.string.detail_weekly_avg_trend
                },
            ),
            points = points,
            startTime = chartStart,
            endTime = chartEnd,
            minValue = 34f,
            maxValue = 40f,
            timeOf = { it.timestamp },
            valueOf = { it.value },
            tooltipOf = { "${it.label}  ${show(it.value)}" },
            selector = { selected -> TemperatureTrendChartTapHandler(points, chartStart, this, selected) },
        )
        Spacer(Modifier.height(16.dp))
        // Every list value passes through show, so the list follows the user's unit while plotted
        // values stay in Celsius.
        MetricDetailList(items.map { Triple(it.title, show(it.value), it.sub) }, expanded.value) { expanded.value = !expanded.value }
    }
}

/** Same bands as the measurement screen: below 36.0 °C low, up to 37.2 °C normal, above high. */
private fun temperatureStatus(celsius: Float): TemperatureDetailStatus = when {
    // Exactly 36.0 and exactly 37.2 both count as normal; 37.25 is high.
    celsius < 36f -> TemperatureDetailStatus.LOW
    celsius <= 37.2f -> TemperatureDetailStatus.NORMAL
    else -> TemperatureDetailStatus.HIGH
}

/** Month view: daily summaries merged per Monday-based week, the average weighted by reading count. */
private fun aggregateTemperatureWeeklySummaries(
    days: List<TemperatureDailySummaryEntity>,
    noonOf: (String) -> Long,
): List<TemperatureWeeklySummary> =
    days.groupBy { weekMonday(it.dateKey) }.toSortedMap().map { (monday, week) ->
        val sorted = week.sortedBy { it.dateKey }
        val count = sorted.sumOf { it.count }
        // Weighted the same way as the pressure weeks. The label spans the first and last days
        // present, and startTime is that week's Monday at noon.
        TemperatureWeeklySummary(
            label = weekLabel(sorted.first().dateKey, sorted.last().dateKey),
            startTime = noonOf(monday.toString()),
            avgTemperature = (sorted.sumOf { (it.avgTemperature * it.count).toDouble() } / count).toFloat(),
            maxTemperature = sorted.maxOf { it.maxTemperature },
            minTemperature = sorted.minOf { it.minTemperature },
            count = count,
        )
    }
