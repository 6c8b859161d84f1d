/*
 * Room access to per-day blood pressure summaries keyed by user, device and dateKey. Rows are
 * written with replace-on-conflict, read as one day or an inclusive text-ordered range, watched as
 * a Flow, counted when pending, or all deleted. Unlike the other daily summary DAOs here, it has
 * no range delete.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BloodPressureDailySummaryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: BloodPressureDailySummaryEntity)

    /**
     * Returns null when the day has no row.
     */
    @Query("SELECT * FROM blood_pressure_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey = :dateKey LIMIT 1")
    suspend fun getSummary(userId: Long, deviceId: String, dateKey: String): BloodPressureDailySummaryEntity?

    @Query("SELECT * FROM blood_pressure_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey")
    suspend fun getRange(userId: Long, deviceId: String, startDate: String, endDate: String): List<BloodPressureDailySummaryEntity>

    /**
     * Emits again on each change to the table; both dateKey bounds are inclusive.
     */
    @Query("SELECT * FROM blood_pressure_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey")
    fun observeRange(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<List<BloodPressureDailySummaryEntity>>

    /**
     * The pending count spans every user and device.
     */
    @Query("SELECT count(*) FROM blood_pressure_daily_summary WHERE uploadStatus = 0")
    suspend fun countPending(): Int

    @Query("DELETE FROM blood_pressure_daily_summary")
    suspend fun deleteAll()
}
