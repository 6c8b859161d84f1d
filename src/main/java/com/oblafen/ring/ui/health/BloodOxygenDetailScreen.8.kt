package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.domain.date.DateKey
import java.util.Calendar

private fun aggregateBloodOxygenWeeklySummaries(
    dailySummaries: List<BloodOxygenDailySummaryEntity>,
): List<BloodOxygenWeeklySummary> {
    if (dailySummaries.isEmpty()) return emptyList()
    return dailySummaries
        // Group each day under the Monday 00:00 that starts its week
        .groupBy { summary ->
            Calendar.getInstance().apply {
                timeInMillis = bloodOxygenDateKeyToNoon(summary.dateKey)
                // Set the first weekday before snapping to Monday, so a Sunday joins the week of
                // the Monday before it rather than the one after.
                firstDayOfWeek = Calendar.MONDAY
                set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }
        .toSortedMap()
        .map { (weekStart, summaries) ->
            val sortedSummaries = summaries.sortedBy { it.dateKey }
            // Zero readings count as missing. Days with a zero count still carry weight 1 in the
            // average. Max and min are null when every day is zero.
            BloodOxygenWeeklySummary(
                startMillis = weekStart,
                endMillis = weekStart + 7 * 24 * 60 * 60 * 1000,
                label = buildBloodOxygenWeekLabel(
                    startDateKey = sortedSummaries.first().dateKey,
                    endDateKey = sortedSummaries.last().dateKey,
                ),
                avgSpo2 = weightedBloodOxygenAverage(
                    sortedSummaries.mapNotNull { summary ->
                        summary.avgSpo2.takeIf { it > 0 }?.let { it to summary.count.coerceAtLeast(1) }
                    },
                ),
                maxSpo2 = sortedSummaries.mapNotNull { summary -> summary.maxSpo2.takeIf { it > 0 } }.maxOrNull(),
                minSpo2 = sortedSummaries.mapNotNull { summary -> summary.minSpo2.takeIf { it > 0 } }.minOrNull(),
                count = sortedSummaries.sumOf { summary -> summary.count },
            )
        }
}

// Average of (value, weight) pairs, or null when the total weight is not positive
private fun weightedBloodOxygenAverage(values: List<Pair<Int, Int>>): Int? {
    val count = values.sumOf { it.second }
    if (count <= 0) return null
    // Truncates: (97 weight 3) and (95 weight 1) give 386 / 4 = 96.5, returned as 96.
    return values.sumOf { it.first * it.second }.toFloat().div(count).toInt()
}

private fun buildBloodOxygenSummarySub(
    maxSpo2: Int?,
    minSpo2: Int?,
    count: Int,
    maxFormat: String,
    minFormat: String,
    countFormat: String,
    noStatistics: String,
): String {
    return buildList {
        maxSpo2?.let { add(maxFormat.format(it)) }
        minSpo2?.let { add(minFormat.format(it)) }
        // A zero count is left out; if nothing is added, only noStatistics is shown.
        if (count > 0) add(countFormat.format(count))
    }.ifEmpty { listOf(noStatistics) }.joinToString(" · ")
}

private fun buildBloodOxygenWeekLabel(startDateKey: String, endDateKey: String): String {
    return formatBloodOxygenMonthDay(startDateKey) + " - " + formatBloodOxygenMonthDay(endDateKey)
}

private fun buildBloodOxygenDateTitle(
    selectedTab: BoDetailTab,
    selectedDateKey: DateKey,
    currentDateKey: DateKey,
    range: BloodOxygenDateRange,
    dateMdFormat: String,
    todaySuffix: String,
    dateRangeDashFormat: String,
    dateMonthFormat: String,
): String = when (selectedTab) {
    BoDetailTab.DAY -> {
        val date = selectedDateKey.toLocalDate()
        val title = dateMdFormat.format(date.monthValue, date.dayOfMonth)
        if (selectedDateKey == currentDateKey) "$title $todaySuffix" else title
    }
    BoDetailTab.WEEK -> {
        val start = range.startDateKey.toLocalDate()
        val end = range.endDateKey.toLocalDate()
        dateRangeDashFormat.format(
            dateMdFormat.format(start.monthValue, start.dayOfMonth),
            dateMdFormat.format(end.monthValue, end.dayOfMonth),
        )
    }
    BoDetailTab.MONTH -> dateMonthFormat.format(selectedDateKey.toLocalDate().monthValue)
}

private fun shiftBloodOxygenSelectedDate(
    selectedDateKey: DateKey,
    selectedTab: BoDetailTab,
    delta: Int,
): DateKey {
    val current = selectedDateKey.toLocalDate()
    val shifted = when (selectedTab) {
        BoDetailTab.DAY -> current.plusDays(delta.toLong())
        BoDetailTab.WEEK -> current.plusWeeks(delta.toLong())
        // java.time clamps to the month's last valid day, so the 31st shifted into a 30-day month
        // lands on the 30th.
        BoDetailTab.MONTH -> current.plusMonths(delta.toLong())
    }
    return DateKey.fromLocalDate(shifted)
}

private fun formatBloodOxygenMonthDay(dateKey: String): String {
    // Expects "yyyy-MM-dd"; toInt drops leading zeros, so month 03 and day 07 give "3/7".
    val month = dateKey.substring(5, 7).toInt()
    val day = dateKey.substring(8, 10).toInt()
    return "$month/$day"
}

/**
 * Noon keeps the instant on the same calendar day when a daylight-saving shift moves midnight.
 */
private fun bloodOxygenDateKeyToNoon(dateKey: String): Long {
    val calendar = Calendar.getInstance()
    calendar.set(
        dateKey.substring(0, 4).toInt(),
        dateKey.substring(5, 7).toInt() - 1,
        dateKey.substring(8, 10).toInt(),
        12,
        0,
        0,
    )
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}
