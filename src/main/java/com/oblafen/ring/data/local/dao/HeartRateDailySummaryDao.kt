/*
 * Stores one heart rate summary per user, device and dateKey string, and reads the summaries by
 * inclusive date range, either as a flow or once. Ranges and lookups compare dateKey as text, so
 * all keys must share one format that sorts as a string for BETWEEN to pick the right days.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface HeartRateDailySummaryDao {

    /**
     * REPLACE overwrites the row whose key conflicts, so writing the same day again replaces the
     * earlier summary.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: HeartRateDailySummaryEntity)

    /**
     * BETWEEN includes both ends, so a startDate and endDate equal to the same key return that
     * single day.
     */
    @Query(
        "SELECT * FROM heart_rate_daily_summary " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND dateKey BETWEEN :startDate AND :endDate " +
            "ORDER BY dateKey ASC"
    )
    fun observeRange(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<HeartRateDailySummaryEntity>>

    @Query(
        "SELECT * FROM heart_rate_daily_summary " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND dateKey BETWEEN :startDate AND :endDate " +
            "ORDER BY dateKey ASC"
    )
    suspend fun getRange(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): List<HeartRateDailySummaryEntity>

    @Query(
        "SELECT * FROM heart_rate_daily_summary " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND dateKey = :dateKey LIMIT 1"
    )
    /**
     * Returns null when no summary exists for that exact key.
     */
    suspend fun getSummary(userId: Long, deviceId: String, dateKey: String): HeartRateDailySummaryEntity?

    @Query("DELETE FROM heart_rate_daily_summary")
    suspend fun deleteAll()

    @Query(
        "DELETE FROM heart_rate_daily_summary " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND dateKey BETWEEN :startDate AND :endDate"
    )
    /**
     * Uses the same inclusive bounds as getRange and returns the number of deleted rows.
     */
    suspend fun deleteRange(userId: Long, deviceId: String, startDate: String, endDate: String): Int

    /**
     * Counts rows with uploadStatus 0 across every user and device.
     */
    @Query("SELECT COUNT(*) FROM heart_rate_daily_summary WHERE uploadStatus = 0")
    suspend fun countPending(): Int
}
