/*
 * Holds a range's start and end DateKeys, a separate query end DateKey, and Long start and end
 * times.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.date.DateKey

internal data class BloodPressureDateRange(
    val startDateKey: DateKey,
    val endDateKey: DateKey,
    val queryEndDateKey: DateKey,
    val startTime: Long,
    val endTime: Long
)
