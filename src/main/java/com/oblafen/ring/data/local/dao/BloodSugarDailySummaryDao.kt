/*
 * Room access to per-day blood sugar summaries keyed by user, device and a dateKey string.
 * Summaries are written singly or in batches with replace-on-conflict and fetched by exact day or
 * inclusive range. They can be watched either as a range or as one user-device's full history,
 * newest first. Deletes cover a range or the whole table, and countPending spans all users.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BloodSugarDailySummaryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: BloodSugarDailySummaryEntity)

    /**
     * When several entities in one batch share a key, each later entity replaces the earlier one,
     * so the last in the list is kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(summaries: List<BloodSugarDailySummaryEntity>)

    @Query(
        """
        SELECT * FROM blood_sugar_daily_summary
        WHERE userId = :userId AND deviceId = :deviceId AND dateKey = :dateKey
        LIMIT 1
        """
    )
    /**
     * Returns null when the day has no row.
     */
    suspend fun getByKey(userId: Long, deviceId: String, dateKey: String): BloodSugarDailySummaryEntity?

    @Query(
        """
        SELECT * FROM blood_sugar_daily_summary
        WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate
        ORDER BY dateKey
        """
    )
    suspend fun getRange(userId: Long, deviceId: String, startDate: String, endDate: String): List<BloodSugarDailySummaryEntity>

    @Query(
        """
        SELECT * FROM blood_sugar_daily_summary
        WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate
        ORDER BY dateKey
        """
    )
    /**
     * Same rows and order as getRange, delivered again after each change to the table.
     */
    fun observeRange(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<BloodSugarDailySummaryEntity>>

    @Query(
        """
        SELECT * FROM blood_sugar_daily_summary
        WHERE userId = :userId AND deviceId = :deviceId
        ORDER BY dateKey DESC
        """
    )
    /**
     * Not a suspend function: returns a Flow over every stored day for this user and device,
     * newest dateKey first, and emits again on table changes.
     */
    fun getByUser(userId: Long, deviceId: String): Flow<List<BloodSugarDailySummaryEntity>>

    @Query(
        """
        SELECT count(*) FROM blood_sugar_daily_summary
        WHERE uploadStatus = 0
        """
    )
    /**
     * Counts pending rows across all users and devices.
     */
    suspend fun countPending(): Int

    /**
     * dateKey bounds are compared as text and both are included; returns the number of rows
     * deleted.
     */
    @Query("DELETE FROM blood_sugar_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate")
    suspend fun deleteRange(userId: Long, deviceId: String, startDate: String, endDate: String): Int

    /**
     * Clears the table for every user and device.
     */
    @Query("DELETE FROM blood_sugar_daily_summary")
    suspend fun deleteAll()
}
