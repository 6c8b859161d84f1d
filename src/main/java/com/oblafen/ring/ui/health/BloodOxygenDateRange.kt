package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.date.DateKey

/**
 * The query end key is stored apart from endDateKey.
 */
internal data class BloodOxygenDateRange(
    val startDateKey: DateKey, // 开始日期
    val endDateKey: DateKey, // 结束日期
    val queryEndDateKey: DateKey, // 查询结束日期
    val startTime: Long, // 开始时间段
    val endTime: Long // 结束时间段
)
