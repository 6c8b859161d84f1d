/*
 * Maps a sleep end time to its calendar date, and a report date to the date one day later.
 */
package com.oblafen.ring.domain.date

import java.time.ZoneId

object SleepDateResolver {
    fun sleepDateFromEndTime(endTime: Long, zoneId: ZoneId = ZoneId.systemDefault()): DateKey =
        DateKey.fromMillis(endTime, zoneId)

    fun sleepDateForReportDate(reportDate: DateKey): DateKey =
        reportDate.plusDays(1)
}
