/*
 * Holds a half-open millisecond span and tests membership: with start 100 and end 200, 100 is
 * inside and 200 is not.
 */
package com.oblafen.ring.data.health.analysis

/**
 * 睡眠、运动等时间段，毫秒时间戳，左闭右开 [start, end)。
 */
data class DailyHealthTimeInterval(
    val start: Long,
    val end: Long,
) {
    fun contains(timestamp: Long): Boolean = timestamp >= start && timestamp < end
}
