/*
 * Holds one temperature summary row per text dateKey for each user and device in Room. upsert
 * REPLACEs by key, and range reads include both dates and come in dateKey order. observeRange
 * re-emits on any change to temperature_daily_summary.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TemperatureDailySummaryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: TemperatureDailySummaryEntity)

    /**
     * dateKey is compared as text, so keys must sort in date order, as zero-padded yyyy-MM-dd
     * does.
     */
    @Query("SELECT * FROM temperature_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey ASC")
    suspend fun getRange(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): List<TemperatureDailySummaryEntity>

    @Query("SELECT * FROM temperature_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate ORDER BY dateKey ASC")
    fun observeRange(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<TemperatureDailySummaryEntity>>

    /**
     * There is no LIMIT or ORDER BY: Room returns the first matching row it reads, or null if none
     * matches.
     */
    @Query("SELECT * FROM temperature_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey = :dateKey")
    suspend fun getSummary(
        userId: Long,
        deviceId: String,
        dateKey: String
    ): TemperatureDailySummaryEntity?

    @Query("DELETE FROM temperature_daily_summary WHERE userId = :userId AND deviceId = :deviceId AND dateKey BETWEEN :startDate AND :endDate")
    suspend fun deleteRange(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Int

    /**
     * Counts rows whose uploadStatus is other than 1, across all users and devices.
     */
    @Query("SELECT COUNT(*) FROM temperature_daily_summary WHERE uploadStatus != 1")
    suspend fun countPending(): Int

    @Query("DELETE FROM temperature_daily_summary")
    suspend fun deleteAll()
}
