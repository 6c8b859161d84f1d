/*
 * Room access to per-day activity summary rows keyed by user, device and a dateKey string. Writes
 * replace on conflict, reads fetch one day or an inclusive range ordered by dateKey, observeRange
 * re-emits whenever the table changes, and deletes remove a range or everything.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityDailySummaryDao {
    /**
     * REPLACE deletes the clashing row and inserts the new one, so a rewritten day overwrites the
     * whole row and does not merge fields.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: ActivityDailySummaryEntity)

    @Query("SELECT * FROM activity_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey = :dateKey LIMIT 1")
    suspend fun getSummary(userId: Long, deviceId: String, dateKey: String): ActivityDailySummaryEntity?

    @Query("SELECT * FROM activity_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey")
    suspend fun getRange(userId: Long, deviceId: String, startDate: String, endDate: String): List<ActivityDailySummaryEntity>

    /**
     * Ranges compare dateKey as text and include both ends, so calendar order holds only when all
     * keys share one fixed-width format such as yyyy-MM-dd.
     */
    @Query("SELECT * FROM activity_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey")
    fun observeRange(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<List<ActivityDailySummaryEntity>>

    /**
     * Counts rows with uploadStatus 0 for every user and device, not just one.
     */
    @Query("SELECT count(*) FROM activity_daily_summary WHERE uploadStatus = 0")
    suspend fun countPending(): Int

    /**
     * Returns how many rows were removed, which is 0 when none matched.
     */
    @Query("DELETE FROM activity_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate")
    suspend fun deleteRange(userId: Long, deviceId: String, startDate: String, endDate: String): Int

    /**
     * Clears the table for every user and device.
     */
    @Query("DELETE FROM activity_daily_summary")
    suspend fun deleteAll()
}
