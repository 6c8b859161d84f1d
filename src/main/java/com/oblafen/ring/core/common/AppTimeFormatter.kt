/*
 * Turns epoch-millisecond timestamps into display text: each call places the instant in the
 * configured zone, then applies one of two formatters that are built once, at construction, from
 * the same clock pattern.
 */
package com.oblafen.ring.core.common

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 按用户的时区与 12/24 小时制格式化时间戳（毫秒）。
 */
class AppTimeFormatter(
    private val zoneId: ZoneId,
    private val use24Hour: Boolean,
    private val locale: Locale,
) {
    /**
     * The month-day formatter reuses this pattern, so both outputs follow one 12/24-hour choice:
     * 9:05 in the evening reads 21:05 or 9:05 PM.
     */
    private val timePattern = if (use24Hour) "HH:mm" else "h:mm a"
    private val time = DateTimeFormatter.ofPattern(timePattern, locale)
    private val monthDayTime = DateTimeFormatter.ofPattern("MM-dd $timePattern", locale)

    fun formatTime(epochMillis: Long): String = time.format(Instant.ofEpochMilli(epochMillis).atZone(zoneId))

    fun formatMonthDayTime(epochMillis: Long): String =
        monthDayTime.format(Instant.ofEpochMilli(epochMillis).atZone(zoneId))
}
