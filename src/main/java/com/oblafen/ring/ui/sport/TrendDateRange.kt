package com.oblafen.ring.ui.sport

import com.oblafen.ring.domain.date.DateKey

// ── 趋势曲线的日期范围 ───────────────

internal data class TrendDateRange(
    val startDateKey: DateKey,
    val endDateKey: DateKey,
    val startTime: Long,
    val endTime: Long,
    val bucketCount: Int,
    val elapsedBucketCount: Int
)
