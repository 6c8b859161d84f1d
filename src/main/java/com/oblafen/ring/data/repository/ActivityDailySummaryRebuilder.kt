/*
 * Recomputes per-day activity summaries from raw activity records and writes a summary only when
 * its totals change. Records are grouped by user, device and day key, and each group goes to
 * rebuildDate. That method reloads the day's records by time range, compares their maxima with the
 * stored summary, and upserts a changed or new row. The bulk methods run inside one database
 * transaction and return how many days were written. Day keys and day bounds come from the date
 * provider when one is given, and otherwise from the system time zone.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.domain.date.AppDateProvider
import com.oblafen.ring.domain.date.DateKey
import java.time.ZoneId
import kotlin.math.max

class ActivityDailySummaryRebuilder(
    private val db: AppDatabase,
    private val appDateProvider: AppDateProvider? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    // Must agree with dayRange, because a record grouped under this key is found again only
    // through that day's bounds.
    fun dateKeyOf(timestamp: Long): String =
        appDateProvider?.dateKeyOf(timestamp)?.value ?: DateKey.fromMillis(timestamp, ZoneId.systemDefault()).value

    // Without a provider, the end is the next day's start of day, so a normal day spans 24 hours,
    // while a daylight-saving change in the system zone gives 23 or 25.
    fun dayRange(dateKey: String): Pair<Long, Long> {
        val key = DateKey(dateKey)
        return if (appDateProvider != null) {
            appDateProvider.startOfDay(key) to appDateProvider.endOfDay(key)
        } else {
            val id = ZoneId.systemDefault()
            key.toLocalDate().atStartOfDay(id).toInstant().toEpochMilli() to
                key.plusDays(1).toLocalDate().atStartOfDay(id).toInstant().toEpochMilli()
        }
    }

    // Group members are discarded because rebuildDate re-queries the whole day, so three records
    // on one day cause one rebuild; the result counts the days for which rebuildDate returned
    // true.
    suspend fun rebuildAffected(records: List<ActivityRecordEntity>): Int {
        if (records.isEmpty()) {
            return 0
        }
        return db.withTransaction {
            records
                .groupBy { Triple(it.userId, it.deviceId, dateKeyOf(it.startTime)) }
                .count { (key, _) -> rebuildDate(key.first, key.second, key.third) }
        }
    }

    suspend fun rebuildRange(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Int {
        // An empty or reversed span returns 0 without opening a transaction.
        if (endTime <= startTime) {
            return 0
        }
        return db.withTransaction {
            db.activityRecordDao()
                .getRange(
                    userId = userId,
                    deviceId = deviceId,
                    startTime = startTime,
                    endTime = endTime
                )
                .groupBy { dateKeyOf(it.startTime) }
                .count { (dateKey, _) -> rebuildDate(userId, deviceId, dateKey) }
        }
    }

    suspend fun rebuildAll(): Int {
        // Loads every record into memory at once before grouping.
        val records = db.activityRecordDao().getAll()
        return rebuildAffected(records)
    }

    internal suspend fun rebuildDate(
        userId: Long,
        deviceId: String,
        dateKey: String
    ): Boolean {
        val (dayStart, dayEnd) = dayRange(dateKey)
        val records = db.activityRecordDao().getRange(
            userId = userId,
            deviceId = deviceId,
            startTime = dayStart,
            endTime = dayEnd
        )
        // A day with no records returns false and leaves any stored summary untouched.
        if (records.isEmpty()) {
            return false
        }

        val existing = db.activityDailySummaryDao().getSummary(
            userId = userId,
            deviceId = deviceId,
            dateKey = dateKey
        )
        // Stored totals never go down: keep the larger of the stored and the recorded maximum.
        val steps = max(existing?.totalSteps ?: 0, records.maxOf { it.steps })
        val distance = max(existing?.totalDistance ?: 0, records.maxOf { it.distanceMeters })
        val calories = max(existing?.totalCalories ?: 0, records.maxOf { it.caloriesKcal })

        // Equal totals skip the write, so updatedAt and uploadStatus keep their old values and the
        // day is not counted.
        if (
            existing != null &&
            existing.totalSteps == steps &&
            existing.totalDistance == distance &&
            existing.totalCalories == calories
        ) {
            return false
        }

        val now = nowProvider()
        // Any write resets uploadStatus to 0; a new row takes its id from user, device, day key
        // and "activity", and its createdAt from the earliest record.
        db.activityDailySummaryDao().upsert(
            existing?.copy(
                totalSteps = steps,
                totalDistance = distance,
                totalCalories = calories,
                uploadStatus = 0,
                updatedAt = now
            ) ?: ActivityDailySummaryEntity(
                localId = LocalIdGenerator.buildDailySummaryId(
                    userId = userId,
                    deviceId = deviceId,
                    dateKey = dateKey,
                    type = "activity"
                ),
                userId = userId,
                deviceId = deviceId,
                dateKey = dateKey,
                totalSteps = steps,
                totalDistance = distance,
                totalCalories = calories,
                uploadStatus = 0,
                createdAt = records.minOf { it.createdAt },
                updatedAt = now
            )
        )
        return true
    }
}
