/*
 * Holds daily sleep summary rows in Room, one per text dateKey for each user and device. upsert
 * REPLACEs by key, and getRange and observeRange return days in dateKey order with both ends
 * included. The Flow re-runs on any change to sleep_daily_summary.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.SleepDailySummaryEntity
import kotlinx.coroutines.flow.Flow

/**
 * One summary per dateKey string per user and device. BETWEEN on text requires a sortable date
 * format such as yyyy-MM-dd.
 */
@Dao
interface SleepDailySummaryDao {

    /**
     * Any stored summary with the same key is deleted and replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: SleepDailySummaryEntity)

    /**
     * startDate and endDate are both included and are compared as text, not as dates.
     */
    @Query("SELECT * FROM sleep_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey ASC")
    suspend fun getRange(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): List<SleepDailySummaryEntity>

    @Query("SELECT * FROM sleep_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey ASC")
    fun observeRange(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<SleepDailySummaryEntity>>

    /**
     * Matches on one dateKey. If several rows match, only the first is returned.
     */
    @Query("SELECT * FROM sleep_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey = :dateKey ORDER BY dateKey ASC")
    suspend fun getSummary(
        userId: Long,
        deviceId: String,
        dateKey: String
    ): SleepDailySummaryEntity?

    @Query("DELETE FROM sleep_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate")
    suspend fun deleteRange(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Int

    /**
     * Counts rows of every user and device whose uploadStatus is other than 1.
     */
    @Query("SELECT COUNT(*) FROM sleep_daily_summary WHERE uploadStatus != 1")
    suspend fun countPending(): Int

    /**
     * Deletes every summary of every user and device.
     */
    @Query("DELETE FROM sleep_daily_summary")
    suspend fun deleteAll()
}
