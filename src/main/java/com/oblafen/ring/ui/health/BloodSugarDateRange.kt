/*
 * Bundles three DateKey bounds, including a separate query end key, with two Long timestamps.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.date.DateKey

internal data class BloodSugarDateRange(
    val startDateKey: DateKey,
    val endDateKey: DateKey,
    val queryEndDateKey: DateKey,
    val startTime: Long,
    val endTime: Long,
)
