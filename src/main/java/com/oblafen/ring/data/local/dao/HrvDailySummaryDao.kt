/*
 * Stores one HRV summary row per text dateKey for each user and device via Room. Writes REPLACE
 * any row with the same key, lists come back in dateKey order, and the Flow form re-runs its query
 * whenever hrv_daily_summary changes.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import kotlinx.coroutines.flow.Flow

/**
 * One summary per day, keyed by the dateKey string. BETWEEN compares text, so keys need a format
 * that sorts by date, such as zero-padded yyyy-MM-dd.
 */
@Dao
interface HrvDailySummaryDao {

    /**
     * Replacing swaps the whole row, so nothing from the old summary survives unless the new
     * object carries it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: HrvDailySummaryEntity)

    @Query("SELECT * FROM hrv_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey ASC")
    suspend fun getRange(userId: Long, deviceId: String, startDate: String, endDate: String): List<HrvDailySummaryEntity>

    @Query("SELECT * FROM hrv_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey ASC")
    fun observeRange(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<List<HrvDailySummaryEntity>>

    /**
     * Null when no summary exists for that day.
     */
    @Query("SELECT * FROM hrv_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey = :dateKey LIMIT 1")
    suspend fun getSummary(userId: Long, deviceId: String, dateKey: String): HrvDailySummaryEntity?

    @Query("DELETE FROM hrv_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate")
    suspend fun deleteRange(userId: Long, deviceId: String, startDate: String, endDate: String): Int

    /**
     * Counts rows of every user and device whose uploadStatus is anything other than 1.
     */
    @Query("SELECT COUNT(*) FROM hrv_daily_summary WHERE uploadStatus != 1")
    suspend fun countPending(): Int

    @Query("DELETE FROM hrv_daily_summary")
    suspend fun deleteAll()
}
