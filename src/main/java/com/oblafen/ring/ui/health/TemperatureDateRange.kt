/*
 * Date window for temperature queries, held both as date keys and as start and end timestamps.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.date.DateKey

internal data class TemperatureDateRange(
    val startDateKey: DateKey,
    val endDateKey: DateKey,
    val queryEndDateKey: DateKey,
    val startTime: Long,
    val endTime: Long,
)
