/*
 * Pairs the date keys of a pressure range with its start and end times, and keeps the query end
 * key apart from the shown end key.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.date.DateKey

internal data class PressureDateRange(
    val startDateKey: DateKey,
    val endDateKey: DateKey,
    val queryEndDateKey: DateKey,
    val startTime: Long,
    val endTime: Long,
)
