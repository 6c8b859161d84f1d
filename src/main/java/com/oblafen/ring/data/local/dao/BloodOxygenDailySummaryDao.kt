/*
 * Room access to per-day blood oxygen summaries keyed by user, device and a dateKey string. It
 * offers replace-on-conflict writes, single-day and inclusive-range reads, a Flow over a range,
 * and range or full deletes.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BloodOxygenDailySummaryDao {
    /**
     * REPLACE drops the whole conflicting row, so fields left unset in the new entity are not
     * carried over from the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: BloodOxygenDailySummaryEntity)

    @Query("SELECT * FROM blood_oxygen_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey = :dateKey LIMIT 1")
    suspend fun getSummary(userId: Long, deviceId: String, dateKey: String): BloodOxygenDailySummaryEntity?

    @Query("SELECT * FROM blood_oxygen_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey")
    suspend fun getRange(userId: Long, deviceId: String, startDate: String, endDate: String): List<BloodOxygenDailySummaryEntity>

    /**
     * Emits the current range and emits again whenever Room sees the table change; dateKey is
     * compared as text with both ends included.
     */
    @Query("SELECT * FROM blood_oxygen_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey")
    fun observeRange(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<List<BloodOxygenDailySummaryEntity>>

    /**
     * Global count of rows with uploadStatus 0, across users and devices.
     */
    @Query("SELECT count(*) FROM blood_oxygen_daily_summary WHERE uploadStatus = 0")
    suspend fun countPending(): Int

    /**
     * Returns how many rows were removed.
     */
    @Query("DELETE FROM blood_oxygen_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate")
    suspend fun deleteRange(userId: Long, deviceId: String, startDate: String, endDate: String): Int

    /**
     * Clears the table for all users and devices.
     */
    @Query("DELETE FROM blood_oxygen_daily_summary")
    suspend fun deleteAll()
}
