/*
 * Keeps one pressure summary row per text dateKey for each user and device through Room. Single
 * and batch writes REPLACE rows with the same key. Range reads compare dateKey as text, so keys
 * must sort in date order, as zero-padded yyyy-MM-dd does.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.PressureDailySummaryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PressureDailySummaryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: PressureDailySummaryEntity)

    /**
     * The batch runs in one Room transaction, and a key repeated in the list ends with its last
     * entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(summaries: List<PressureDailySummaryEntity>)

    @Query("SELECT * FROM pressure_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey ASC")
    suspend fun getRange(userId: Long, deviceId: String, startDate: String, endDate: String): List<PressureDailySummaryEntity>

    @Query("SELECT * FROM pressure_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey ASC")
    fun observeRange(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<List<PressureDailySummaryEntity>>

    /**
     * Null when that day has no summary.
     */
    @Query("SELECT * FROM pressure_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey = :dateKey LIMIT 1")
    suspend fun getByKey(userId: Long, deviceId: String, dateKey: String): PressureDailySummaryEntity?

    @Query("DELETE FROM pressure_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate")
    suspend fun deleteRange(userId: Long, deviceId: String, startDate: String, endDate: String): Int

    /**
     * Counts rows whose uploadStatus is not 1, across every user and device.
     */
    @Query("SELECT COUNT(*) FROM pressure_daily_summary WHERE uploadStatus != 1")
    suspend fun countPending(): Int

    @Query("DELETE FROM pressure_daily_summary")
    suspend fun deleteAll()
}
