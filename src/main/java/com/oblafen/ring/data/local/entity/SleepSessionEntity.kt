/*
 * Defines the Room table for individual sleep sessions, indexed for lookup by user and device with
 * start time or sleep date, and by upload status. The companion turns an end timestamp into the
 * yyyy-MM-dd day that a session is filed under.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 睡眠记录实体类
 *
 * sleepDate 字段：按结束时间所在日期归属
 */
@Entity(
    tableName = "sleep_session",
    indices = [
        Index(value = ["userId", "deviceId", "startTime"]),
        Index(value = ["userId", "deviceId", "sleepDate"]),
        Index(value = ["uploadStatus"])
    ]
)
data class SleepSessionEntity(
    @PrimaryKey val localId: String,
    val sdkRecordId: String? = null,  // SDK的记录ID，可为空
    val userId: Long,
    val deviceId: String,
    val startTime: Long,
    val endTime: Long,
    val totalMinutes: Int,
    val deepMinutes: Int,
    val lightMinutes: Int,
    val remMinutes: Int,
    val awakeMinutes: Int,
    val source: String,
    val uploadStatus: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
    /** 按结束时间归属的睡眠日期 yyyy-MM-dd */
    val sleepDate: String = ""
) {
    companion object {
        /**
         * SimpleDateFormat is not thread-safe, so this shared instance is used only inside a
         * synchronized block; it formats in the default locale and the default time zone.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        /**
         * 根据结束时间计算睡眠日期
         * 结束时间在当天 → 归属当天
         * 跨天睡眠（如昨晚 23:30 入睡、今天 08:00 起床）归属到结束的那天
         */
        fun calcSleepDate(endTime: Long): String {
            // For example, a session from 23:30 to 08:00 the next morning gets the date of the
            // 08:00 end time.
            return synchronized(dateFormat) { dateFormat.format(Date(endTime)) }
        }
    }
}
