/*
 * Room access to activity records, each spanning startTime to endTime for one user and device.
 * Records are written one at a time or in bulk, replacing on conflict. They are read by startTime
 * window, newest first or as a Flow, and can be summed per window. Deletes can target a window, a
 * source within a window, or an exact identity while sparing one localId.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: ActivityRecordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<ActivityRecordEntity>)

    /**
     * Reads every user and device, newest start first.
     */
    @Query("SELECT * FROM activity_record ORDER BY startTime DESC")
    suspend fun getAll(): List<ActivityRecordEntity>

    /**
     * Only startTime is tested against the window, so a record that starts inside it is included
     * even if it ends after endTime; both bounds are inclusive.
     */
    @Query("SELECT * FROM activity_record WHERE userId = :userId AND deviceId = :deviceId AND startTime BETWEEN :startTime AND :endTime ORDER BY startTime")
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<ActivityRecordEntity>>

    @Query("SELECT * FROM activity_record WHERE userId = :userId AND deviceId = :deviceId AND startTime BETWEEN :startTime AND :endTime ORDER BY startTime")
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<ActivityRecordEntity>

    @Query("SELECT * FROM activity_record WHERE userId = :userId AND deviceId = :deviceId ORDER BY startTime DESC LIMIT :limit")
    suspend fun getRecent(userId: Long, deviceId: String, limit: Int): List<ActivityRecordEntity>

    /**
     * SUM over no matching rows gives SQL NULL, so this returns null rather than 0 for an empty
     * window; the distance and calories sums below behave the same.
     */
    @Query("SELECT SUM(steps) FROM activity_record WHERE userId = :userId AND deviceId = :deviceId AND startTime BETWEEN :startTime AND :endTime")
    suspend fun getTotalSteps(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT SUM(distanceMeters) FROM activity_record WHERE userId = :userId AND deviceId = :deviceId AND startTime BETWEEN :startTime AND :endTime")
    suspend fun getTotalDistance(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT SUM(caloriesKcal) FROM activity_record WHERE userId = :userId AND deviceId = :deviceId AND startTime BETWEEN :startTime AND :endTime")
    suspend fun getTotalCalories(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT count(*) FROM activity_record WHERE userId = :userId AND deviceId = :deviceId AND startTime BETWEEN :startTime AND :endTime")
    suspend fun countRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Counts pending rows across all users and devices.
     */
    @Query("SELECT count(*) FROM activity_record WHERE uploadStatus = 0")
    suspend fun countPending(): Int

    /**
     * Scoped to one source, so rows from other sources in the same window remain; returns the
     * number deleted.
     */
    @Query("DELETE FROM activity_record WHERE userId = :userId AND deviceId = :deviceId AND source = :source AND startTime BETWEEN :startTime AND :endTime")
    suspend fun deleteBySourceRange(userId: Long, deviceId: String, source: String, startTime: Long, endTime: Long): Int

    @Query("DELETE FROM activity_record WHERE userId = :userId AND deviceId = :deviceId AND startTime BETWEEN :startTime AND :endTime")
    suspend fun deleteRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Removes every other row sharing this exact user, device, start, end and source, keeping
     * keepLocalId; if keepLocalId matches no row, all such rows are removed.
     */
    @Query("DELETE FROM activity_record WHERE userId = :userId AND deviceId = :deviceId AND startTime = :startTime AND endTime = :endTime AND source = :source AND localId != :keepLocalId")
    suspend fun deleteDuplicatesForIdentity(userId: Long, deviceId: String, startTime: Long, endTime: Long, source: String, keepLocalId: String): Int

    @Query("DELETE FROM activity_record")
    suspend fun deleteAll()
}
