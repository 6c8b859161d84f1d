package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.domain.date.DateKey
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import java.util.Calendar

private fun aggregateBloodPressureWeeklySummaries(
    dailySummaries: List<BloodPressureDailySummaryEntity>
): List<BloodPressureWeeklySummary> {
    if (dailySummaries.isEmpty()) return emptyList()

    return dailySummaries
        // Group by the Monday 00:00 timestamp of each summary's week.
        .groupBy { summary ->
            Calendar.getInstance().apply {
                // Starting from noon keeps an hour's clock shift from moving the instant onto a
                // neighbouring calendar day.
                timeInMillis = bloodPressureDateKeyToNoon(summary.dateKey)
                // Set before DAY_OF_WEEK so Monday starts the week. Otherwise a Sunday in a
                // Sunday-first locale would jump forward to the next Monday.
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
            BloodPressureWeeklySummary(
                startDateMillis = weekStart,
                endDateMillis = weekStart + 604_800_000L,
                label = buildBloodPressureWeekLabel(
                    startDateKey = sortedSummaries.first().dateKey,
                    endDateKey = sortedSummaries.last().dateKey
                ),
                avgSystolic = weightedBloodPressureAverage(
                    sortedSummaries.mapNotNull { summary ->
                        summary.avgSystolic
                            ?.takeIf { it > 0 }
                            ?.let { value -> value to summary.count.coerceAtLeast(1) }
                    }
                ),
                avgDiastolic = weightedBloodPressureAverage(
                    sortedSummaries.mapNotNull { summary ->
                        summary.avgDiastolic
                            ?.takeIf { it > 0 }
                            ?.let { value -> value to summary.count.coerceAtLeast(1) }
                    }
                ),
                maxSystolic = sortedSummaries.mapNotNull { summary -> summary.maxSystolic?.takeIf { it > 0 } }.maxOrNull(),
                maxDiastolic = sortedSummaries.mapNotNull { summary -> summary.maxDiastolic?.takeIf { it > 0 } }.maxOrNull(),
                minSystolic = sortedSummaries.mapNotNull { summary -> summary.minSystolic?.takeIf { it > 0 } }.minOrNull(),
                minDiastolic = sortedSummaries.mapNotNull { summary -> summary.minDiastolic?.takeIf { it > 0 } }.minOrNull(),
                count = sortedSummaries.sumOf { summary -> summary.count }
            )
        }
}

private fun weightedBloodPressureAverage(values: List<Pair<Int, Int>>): Int? {
    val totalWeight = values.sumOf { (_, weight) -> weight }
    if (totalWeight <= 0) return null
    val total = values.sumOf { (value, weight) -> value * weight }
    // The result is truncated, not rounded. For example, (120,2) and (130,1) give 370 / 3 =
    // 123.33, which becomes 123. An empty list returns null.
    return (total.toFloat() / totalWeight).toInt()
}

private fun buildBloodPressureRecordSub(
    record: BloodPressureEntity,
    hrFormat: String
): String {
    // This yields an empty string when there is no positive heart rate.
    return listOfNotNull(
        record.heartRate?.takeIf { it > 0 }?.let { hrFormat.format(it) }
    ).joinToString(separator = " \u00b7 ")
}

private fun buildBloodPressureSummarySub(
    maxSystolic: Int?,
    maxDiastolic: Int?,
    minSystolic: Int?,
    minDiastolic: Int?,
    count: Int,
    maxFormat: String,
    minFormat: String,
    countFormat: String,
    noStatisticsText: String
): String {
    return listOfNotNull(
        if (maxSystolic != null && maxDiastolic != null) {
            maxFormat.format(maxSystolic, maxDiastolic)
        } else null,
        if (minSystolic != null && minDiastolic != null) {
            minFormat.format(minSystolic, minDiastolic)
        } else null,
        if (count > 0) countFormat.format(count) else null
    ).takeIf { it.isNotEmpty() }?.joinToString(separator = " \u00b7 ") ?: noStatisticsText
}

private fun buildBloodPressureWeekLabel(startDateKey: String, endDateKey: String): String {
    return "${formatBloodPressureMonthDay(startDateKey)} - ${formatBloodPressureMonthDay(endDateKey)}"
}

private fun buildBloodPressureDateRange(
    selectedDateKey: DateKey,
    selectedTab: BpDetailTab,
    startOfDay: (DateKey) -> Long,
    endOfDay: (DateKey) -> Long
): BloodPressureDateRange {
    val selectedDate = selectedDateKey.toLocalDate()
    val startDateKey = when (selectedTab) {
        BpDetailTab.DAY -> selectedDateKey
        // previousOrSame keeps a selected Monday as the start of its own week.
        BpDetailTab.WEEK -> DateKey.fromLocalDate(selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
        BpDetailTab.MONTH -> DateKey.fromLocalDate(selectedDate.withDayOfMonth(1))
    }
    val endDateKey = when (selectedTab) {
        BpDetailTab.DAY -> selectedDateKey
        BpDetailTab.WEEK -> startDateKey.plusDays(6)
        BpDetailTab.MONTH -> DateKey.fromLocalDate(selectedDate.withDayOfMonth(selectedDate.lengthOfMonth()))
    }
    return BloodPressureDateRange(
        startDateKey = startDateKey,
        endDateKey = endDateKey,
        exclusiveEndDateKey = endDateKey.plusDays(1),
        startInclusiveMillis = startOfDay(startDateKey),
        endInclusiveMillis = endOfDay(endDateKey)
    )
}

private fun buildBloodPressureDateTitle(
    selectedTab: BpDetailTab,
    selectedDateKey: DateKey,
    currentDateKey: DateKey,
    range: BloodPressureDateRange,
    dateMdFormat: String,
    todaySuffix: String,
    dateRangeDashFormat: String,
    dateMonthFormat: String
): String {
    val selectedDate = selectedDateKey.toLocalDate()
    return when (selectedTab) {
        BpDetailTab.DAY -> {
            val isToday = selectedDateKey == currentDateKey
            dateMdFormat.format(selectedDate.monthValue, selectedDate.dayOfMonth) +
                if (isToday) " $todaySuffix" else ""
        }
        BpDetailTab.WEEK -> {
            val startDate = range.startDateKey.toLocalDate()
            val endDate = range.endDateKey.toLocalDate()
            dateRangeDashFormat.format(
                dateMdFormat.format(startDate.monthValue, startDate.dayOfMonth),
                dateMdFormat.format(endDate.monthValue, endDate.dayOfMonth)
            )
        }
        BpDetailTab.MONTH -> dateMonthFormat.format(selectedDate.monthValue)
    }
}

private fun shiftBloodPressureSelectedDate(
    selectedDateKey: DateKey,
    selectedTab: BpDetailTab,
    delta: Int
): DateKey {
    val selectedDate = selectedDateKey.toLocalDate()
    val shifted = when (selectedTab) {
        BpDetailTab.DAY -> selectedDate.plusDays(delta.toLong())
        BpDetailTab.WEEK -> selectedDate.plusWeeks(delta.toLong())
        // plusMonths clamps to the target month's length, so day 31 moves to the last valid day.
        BpDetailTab.MONTH -> selectedDate.plusMonths(delta.toLong())
    }
    return DateKey.fromLocalDate(shifted)
}

private fun formatBloodPressureMonthDay(dateKey: String): String {
    // Assumes a fixed year-month-day layout with the month at 5..6 and the day at 8..9. toInt
    // drops leading zeros, so "03" becomes 3.
    val month = dateKey.substring(5, 7).toInt()
    val day = dateKey.substring(8, 10).toInt()
    return "$month/$day"
}

private fun bloodPressureDateKeyToNoon(dateKey: String): Long {
    return Calendar.getInstance().apply {
        set(
            dateKey.substring(0, 4).toInt(),
            dateKey.substring(5, 7).toInt() - 1,
            dateKey.substring(8, 10).toInt(),
            12,
            0,
            0
        )
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
