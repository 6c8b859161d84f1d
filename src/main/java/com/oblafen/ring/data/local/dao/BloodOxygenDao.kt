/*
 * Room access to blood oxygen readings per user, device and timestamp. Readings are written with
 * replace-on-conflict and read by window, newest first, or as a Flow. Average, minimum and maximum
 * spo2 are computed in SQL. findRealtimeSingles and deleteDuplicatesForTimestamp both work on the
 * source column: the first selects readings by source and per-timestamp count, and the second
 * prunes extra rows at one timestamp while leaving realtime_point and window_aggregate rows.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BloodOxygenDao {
    /**
     * REPLACE removes the conflicting row before inserting, so the new reading fully overwrites
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: BloodOxygenEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<BloodOxygenEntity>)

    @Query("SELECT * FROM blood_oxygen_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp")
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<BloodOxygenEntity>

    @Query("SELECT * FROM blood_oxygen_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp")
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<BloodOxygenEntity>>

    /**
     * Newest first, at most limit rows; in SQLite a negative LIMIT means no cap.
     */
    @Query("SELECT * FROM blood_oxygen_record WHERE userId = :userId AND deviceId = :deviceId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecent(userId: Long, deviceId: String, limit: Int): List<BloodOxygenEntity>

    /**
     * AVG returns NULL when no non-null spo2 falls in the window, hence the nullable Float; MIN
     * and MAX below return null the same way.
     */
    @Query("SELECT AVG(spo2) FROM blood_oxygen_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND spo2 IS NOT NULL")
    suspend fun getAvgSpo2(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MIN(spo2) FROM blood_oxygen_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND spo2 IS NOT NULL")
    suspend fun getMinSpo2(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT MAX(spo2) FROM blood_oxygen_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND spo2 IS NOT NULL")
    suspend fun getMaxSpo2(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT count(*) FROM blood_oxygen_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun countRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Counts pending rows across every user and device.
     */
    @Query("SELECT count(*) FROM blood_oxygen_record WHERE uploadStatus = 0")
    suspend fun countPending(): Int

    /**
     * Keeps every realtime_point row, plus any row at a timestamp where exactly one
     * realtime_single or manual_single row exists. For example, two manual_single rows at t=100
     * give COUNT 2, so neither is returned, while a lone one at t=200 is. The inner count ignores
     * the window and the outer row's source is not rechecked, so any row sharing such a timestamp
     * is returned.
     */
    @Query("""
        SELECT * FROM blood_oxygen_record
        WHERE userId = :userId AND deviceId = :deviceId
        AND (
            source = 'realtime_point'
            OR timestamp IN (
                SELECT timestamp
                FROM blood_oxygen_record
                WHERE userId = :userId AND deviceId = :deviceId AND source IN ('realtime_single', 'manual_single')
                GROUP BY timestamp
                HAVING COUNT(*) = 1
            )
        )
        AND timestamp BETWEEN :from AND :to
        ORDER BY timestamp ASC
    """)
    suspend fun findRealtimeSingles(userId: Long, deviceId: String, from: Long, to: Long): List<BloodOxygenEntity>

    /**
     * Removes rows of every source in the window and returns the number deleted.
     */
    @Query("DELETE FROM blood_oxygen_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun deleteRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Deletes the other rows at this timestamp except keepLocalId. realtime_point and
     * window_aggregate rows always survive. A row with NULL source also survives, because NOT
     * IN with NULL is not true.
     */
    @Query("DELETE FROM blood_oxygen_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp = :timestamp AND localId != :keepLocalId AND source NOT IN ('realtime_point', 'window_aggregate')")
    suspend fun deleteDuplicatesForTimestamp(userId: Long, deviceId: String, timestamp: Long, keepLocalId: String)

    /**
     * Clears the table for all users and devices.
     */
    @Query("DELETE FROM blood_oxygen_record")
    suspend fun deleteAll()
}
