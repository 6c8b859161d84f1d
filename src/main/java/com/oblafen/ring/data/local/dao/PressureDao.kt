/*
 * Room access to pressure_record samples for one user and device, except countPending and
 * deleteAll, which span the whole table. Writes REPLACE rows with a clashing key, window queries
 * include both timestamp bounds, and observeRange re-emits whenever the table changes. The max and
 * min come back as Float, matching the average.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.PressureEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PressureDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: PressureEntity)

    /**
     * The list is written in one Room transaction, and for a key repeated in the list the last
     * entry stays.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<PressureEntity>)

    /**
     * Rows come oldest first, and a row at exactly startTime or endTime is included.
     */
    @Query("SELECT * FROM pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<PressureEntity>

    /**
     * Emits the same list as getRange, then a new one after every write to pressure_record,
     * wherever the written row lies.
     */
    @Query("SELECT * FROM pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<PressureEntity>>

    /**
     * Returns the count of removed rows, or 0 if none matched.
     */
    @Query("DELETE FROM pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun deleteRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Counts the rows getRange would return, without loading them.
     */
    @Query(
        """
        SELECT COUNT(*) FROM pressure_record
        WHERE userId = :userId AND deviceId = :deviceId
        AND timestamp BETWEEN :startTime AND :endTime
        """
    )
    suspend fun countRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Rows without a sdkRecordId in the window, unordered.
     */
    @Query("SELECT * FROM pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :from AND :to AND sdkRecordId IS NULL")
    suspend fun findRealtimeSingles(userId: Long, deviceId: String, from: Long, to: Long): List<PressureEntity>

    /**
     * Deletes sdkRecordId-less rows at this exact timestamp other than keepLocalId.
     */
    @Query("DELETE FROM pressure_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp = :timestamp AND sdkRecordId IS NULL AND localId <> :keepLocalId")
    suspend fun deleteDuplicatesForTimestamp(userId: Long, deviceId: String, timestamp: Long, keepLocalId: String)

    /**
     * This query and the two below skip rows whose pressureValue is 0 or less. Each returns
     * null if no row qualifies.
     */
    @Query("SELECT AVG(pressureValue) FROM pressure_record WHERE userId = :userId AND deviceId = :deviceId AND pressureValue > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getAvgPressure(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MAX(pressureValue) FROM pressure_record WHERE userId = :userId AND deviceId = :deviceId AND pressureValue > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getMaxPressure(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MIN(pressureValue) FROM pressure_record WHERE userId = :userId AND deviceId = :deviceId AND pressureValue > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getMinPressure(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT COUNT(*) FROM pressure_record WHERE uploadStatus != 1")
    suspend fun countPending(): Int

    /**
     * Empties the table for all users and devices.
     */
    @Query("DELETE FROM pressure_record")
    suspend fun deleteAll()
}
