package com.oblafen.ring.ui.sport

import com.oblafen.ring.domain.date.DateKey

// ── 趋势曲线的日期范围 ───────────────

/**
 * There is one bucket per day of the range. elapsedBucketCount counts the buckets up to and
 * including today.
 */
internal data class TrendDateRange(
    val startDateKey: DateKey,
    val endDateKey: DateKey,
    val startTime: Long,
    val endTime: Long,
    val bucketCount: Int,
    val elapsedBucketCount: Int
)
