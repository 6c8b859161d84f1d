/*
 * Wraps an ISO yyyy-MM-dd string as a date key. Arithmetic goes through LocalDate and back, so
 * every key built by the factories is in canonical form.
 */
package com.oblafen.ring.domain.date

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@JvmInline
value class DateKey(val value: String) {
    override fun toString(): String = value

    fun plusDays(days: Int): DateKey =
        fromLocalDate(toLocalDate().plusDays(days.toLong()))

    /**
     * The constructor does not check its input, so this throws for a malformed value; isValid can
     * check first.
     */
    fun toLocalDate(): LocalDate = LocalDate.parse(value, FORMATTER)

    companion object {
        private val FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

        // Defaults to the system zone, so callers that want the settings zone must pass it.
        fun today(zoneId: ZoneId = ZoneId.systemDefault()): DateKey =
            fromLocalDate(LocalDate.now(zoneId))

        fun fromMillis(timestamp: Long, zoneId: ZoneId = ZoneId.systemDefault()): DateKey =
            fromLocalDate(Instant.ofEpochMilli(timestamp).atZone(zoneId).toLocalDate())

        fun fromLocalDate(date: LocalDate): DateKey = DateKey(date.format(FORMATTER))

        fun isValid(value: String): Boolean {
            return runCatching { LocalDate.parse(value, FORMATTER) }.isSuccess
        }
    }
}
