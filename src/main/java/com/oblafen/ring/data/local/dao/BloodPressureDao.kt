/*
 * Room access to blood pressure readings per user, device and timestamp. Writes replace on
 * conflict, and reads return a window, the newest rows, or a Flow. SQL aggregates give the
 * average, minimum and maximum of systolic and diastolic over a window, skipping null and
 * non-positive values. findRealtimeSingles selects readings by source and per-timestamp count,
 * deleteDuplicatesForTimestamp prunes extra rows at one timestamp, and the only bulk delete is
 * deleteAll.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BloodPressureDao {
    /**
     * REPLACE removes the conflicting row first, so a reading resent with the same key overwrites
     * the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: BloodPressureEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<BloodPressureEntity>)

    /**
     * Both bounds are inclusive, and rows with null or zero values are returned too, unlike in the
     * aggregates.
     */
    @Query("SELECT * FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp")
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<BloodPressureEntity>

    @Query("SELECT * FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp")
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<BloodPressureEntity>>

    /**
     * Newest first, at most limit rows.
     */
    @Query("SELECT * FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecent(userId: Long, deviceId: String, limit: Int): List<BloodPressureEntity>

    /**
     * Values of 0 or below are left out as well as NULL, so readings 120, 0 and 130 average 125
     * rather than 83.3; with no qualifying row, AVG gives NULL. The min and max queries below use
     * the same filter, each on its own column.
     */
    @Query("SELECT AVG(systolic) FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND systolic IS NOT NULL AND systolic > 0")
    suspend fun getAvgSystolic(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT AVG(diastolic) FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND diastolic IS NOT NULL AND diastolic > 0")
    suspend fun getAvgDiastolic(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MIN(systolic) FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND systolic IS NOT NULL AND systolic > 0")
    suspend fun getMinSystolic(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT MAX(systolic) FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND systolic IS NOT NULL AND systolic > 0")
    suspend fun getMaxSystolic(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT MIN(diastolic) FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND diastolic IS NOT NULL AND diastolic > 0")
    suspend fun getMinDiastolic(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT MAX(diastolic) FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND diastolic IS NOT NULL AND diastolic > 0")
    suspend fun getMaxDiastolic(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT count(*) FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun countRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * The pending count covers every user and device.
     */
    @Query("SELECT count(*) FROM blood_pressure_record WHERE uploadStatus = 0")
    suspend fun countPending(): Int

    /**
     * Same shape as the oxygen query, but a row also needs both systolic and diastolic non-null,
     * and that test applies only to the outer row. The inner per-timestamp count still includes
     * single rows with a missing value. For example, one manual_single row at t=100 with diastolic
     * NULL makes COUNT 1, but the row itself is excluded, so nothing at t=100 is returned.
     */
    @Query("""
        SELECT * FROM blood_pressure_record
        WHERE userId = :userId AND deviceId = :deviceId
        AND systolic IS NOT NULL AND diastolic IS NOT NULL
        AND (
            source = 'realtime_point'
            OR timestamp IN (
                SELECT timestamp
                FROM blood_pressure_record
                WHERE userId = :userId AND deviceId = :deviceId AND source IN ('realtime_single', 'manual_single')
                GROUP BY timestamp
                HAVING COUNT(*) = 1
            )
        )
        AND timestamp BETWEEN :from AND :to
        ORDER BY timestamp ASC
    """)
    suspend fun findRealtimeSingles(userId: Long, deviceId: String, from: Long, to: Long): List<BloodPressureEntity>

    /**
     * Removes the other rows at this timestamp except keepLocalId. realtime_point and
     * window_aggregate rows always survive. Rows with NULL source also survive, since NOT IN
     * with NULL is never true.
     */
    @Query("DELETE FROM blood_pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp = :timestamp AND localId != :keepLocalId AND source NOT IN ('realtime_point', 'window_aggregate')")
    suspend fun deleteDuplicatesForTimestamp(userId: Long, deviceId: String, timestamp: Long, keepLocalId: String)

    /**
     * Removes all rows for every user and device.
     */
    @Query("DELETE FROM blood_pressure_record")
    suspend fun deleteAll()
}
