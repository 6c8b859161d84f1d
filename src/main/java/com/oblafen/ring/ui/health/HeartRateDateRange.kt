/*
 * Bundles start, end and separate query-end date keys with start and end times as Long values.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.date.DateKey

internal data class HeartRateDateRange(
    val startDateKey: DateKey,
    val endDateKey: DateKey,
    val queryEndDateKey: DateKey,
    val startTime: Long,
    val endTime: Long
)
