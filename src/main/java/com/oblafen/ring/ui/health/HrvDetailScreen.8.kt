package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.date.DateKey
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import java.util.Calendar

private fun buildHrvSummarySub(
    maxHrv: Int?,
    minHrv: Int?,
    count: Int,
    maxFormat: String,
    minFormat: String,
    countFormat: String,
    noStatistics: String
): String {
    val parts = mutableListOf<String>()
    maxHrv?.let { parts += maxFormat.format(it) }
    minHrv?.let { parts += minFormat.format(it) }
    // A zero count is left out; if nothing remains, the noStatistics text is returned.
    if (count > 0) parts += countFormat.format(count)
    return if (parts.isEmpty()) noStatistics else parts.joinToString(" · ")
}

private fun buildHrvWeekLabel(startDateKey: String, endDateKey: String): String {
    return "${formatHrvMonthDay(startDateKey)} - ${formatHrvMonthDay(endDateKey)}"
}

private fun buildHrvDateRange(
    selectedDateKey: DateKey,
    selectedTab: HrvDetailTab,
    startOfDay: (DateKey) -> Long,
    endOfDay: (DateKey) -> Long
): HrvDateRange {
    val date = selectedDateKey.toLocalDate()
    val startDateKey: DateKey = when (selectedTab) {
        HrvDetailTab.DAY -> selectedDateKey
        // A Monday maps to itself, so weeks always run Monday through Sunday.
        HrvDetailTab.WEEK -> DateKey.fromLocalDate(date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
        HrvDetailTab.MONTH -> DateKey.fromLocalDate(date.withDayOfMonth(1))
    }
    val endDateKey: DateKey = when (selectedTab) {
        HrvDetailTab.DAY -> selectedDateKey
        HrvDetailTab.WEEK -> startDateKey.plusDays(6)
        HrvDetailTab.MONTH -> DateKey.fromLocalDate(date.withDayOfMonth(date.lengthOfMonth()))
    }

    return HrvDateRange(
        startDateKey,
        endDateKey,
        endDateKey.plusDays(1),
        startOfDay(startDateKey),
        endOfDay(endDateKey)
    )
}

private fun buildHrvDateTitle(
    selectedTab: HrvDetailTab,
    selectedDateKey: DateKey,
    currentDateKey: DateKey,
    range: HrvDateRange,
    dateMdFormat: String,
    todaySuffix: String,
    dateRangeDashFormat: String,
    dateMonthFormat: String
): String {
    val selected = selectedDateKey.toLocalDate()
    return when (selectedTab) {
        HrvDetailTab.DAY -> {
            val suffix = if (selectedDateKey == currentDateKey) " $todaySuffix" else ""
            dateMdFormat.format(selected.monthValue, selected.dayOfMonth) + suffix
        }
        HrvDetailTab.WEEK -> {
            val start = range.startDateKey.toLocalDate()
            val end = range.endDateKey.toLocalDate()
            dateRangeDashFormat.format(
                dateMdFormat.format(start.monthValue, start.dayOfMonth),
                dateMdFormat.format(end.monthValue, end.dayOfMonth)
            )
        }

        // Shows only the month number, without the year.
        HrvDetailTab.MONTH -> dateMonthFormat.format(selected.monthValue)
    }
}

private fun shiftHrvSelectedDate(
    selectedDateKey: DateKey,
    selectedTab: HrvDetailTab,
    delta: Int
): DateKey {
    val date = selectedDateKey.toLocalDate()
    val shifted = when (selectedTab) {
        HrvDetailTab.DAY -> date.plusDays(delta.toLong())
        HrvDetailTab.WEEK -> date.plusWeeks(delta.toLong())
        // java.time clamps to the target month's length, so Jan 31 plus one month gives Feb 28 or
        // 29.
        HrvDetailTab.MONTH -> date.plusMonths(delta.toLong())
    }
    return DateKey.fromLocalDate(shifted)
}

// Expects a "yyyy-MM-dd" key and renders it as "M/d".
private fun formatHrvMonthDay(dateKey: String): String {
    // Fixed offsets throw on shorter or non-numeric keys; "2024-03-05" gives "3/5" with no zero
    // padding.
    val month = dateKey.substring(5, 7).toInt()
    val day = dateKey.substring(8, 10).toInt()
    return "$month/${day}"
}

private fun hrvDateKeyToNoon(dateKey: String): Long {
    // Noon in the default time zone stays inside the same local date when a DST shift moves the
    // clock an hour.
    val calendar = Calendar.getInstance().apply {
        set(Calendar.YEAR, dateKey.substring(0, 4).toInt())
        set(Calendar.MONTH, dateKey.substring(5, 7).toInt() - 1)
        set(Calendar.DAY_OF_MONTH, dateKey.substring(8, 10).toInt())
        set(Calendar.HOUR_OF_DAY, 12)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    return calendar.timeInMillis
}
