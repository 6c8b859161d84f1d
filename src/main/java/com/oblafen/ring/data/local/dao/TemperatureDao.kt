/*
 * Room access to temperature_record samples, scoped by userId and deviceId in every query but
 * countPending and deleteAll. Inserts REPLACE rows with a clashing key, window reads include both
 * timestamp bounds and run oldest first, and observeRange re-queries on any table change. Rows
 * lacking a sdkRecordId can be listed by window and pruned, one timestamp per call, down to the
 * row named by keepLocalId.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.TemperatureEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TemperatureDao {

    /**
     * If the key is already stored, SQLite deletes that row and inserts this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: TemperatureEntity)

    /**
     * The list is written in one Room transaction, and a repeated key ends with its last entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<TemperatureEntity>)

    /**
     * Rows come oldest first, and both bounds are included, so rows at exactly startTime and
     * endTime count.
     */
    @Query("SELECT * FROM temperature_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<TemperatureEntity>

    /**
     * Returns the same rows as getRange and emits again after any write to temperature_record,
     * inside the window or not.
     */
    @Query("SELECT * FROM temperature_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<TemperatureEntity>>

    /**
     * Rows come newest first, up to limit of them, with no time filter.
     */
    @Query("SELECT * FROM temperature_record WHERE userId = :userId AND deviceId = :deviceId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecent(userId: Long, deviceId: String, limit: Int): List<TemperatureEntity>

    /**
     * Returns how many rows were deleted.
     */
    @Query("DELETE FROM temperature_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun deleteRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Counts the rows getRange would load for the same arguments.
     */
    @Query(
        """
        SELECT COUNT(*) FROM temperature_record
        WHERE userId = :userId AND deviceId = :deviceId
        AND timestamp BETWEEN :startTime AND :endTime
        """
    )
    suspend fun countRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Rows without a sdkRecordId in the window, unordered.
     */
    @Query("SELECT * FROM temperature_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :from AND :to AND sdkRecordId IS NULL")
    suspend fun findRealtimeSingles(userId: Long, deviceId: String, from: Long, to: Long): List<TemperatureEntity>

    /**
     * Keeps keepLocalId and removes other sdkRecordId-less rows at this exact timestamp. Rows with a
     * sdkRecordId stay.
     */
    @Query("DELETE FROM temperature_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp = :timestamp AND sdkRecordId IS NULL AND localId <> :keepLocalId")
    suspend fun deleteDuplicatesForTimestamp(userId: Long, deviceId: String, timestamp: Long, keepLocalId: String)

    /**
     * This query and the two below skip rows whose temperature is 0 or less. Each returns null if
     * nothing qualifies.
     */
    @Query("SELECT AVG(temperature) FROM temperature_record WHERE userId = :userId AND deviceId = :deviceId AND temperature > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getAvgTemperature(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MAX(temperature) FROM temperature_record WHERE userId = :userId AND deviceId = :deviceId AND temperature > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getMaxTemperature(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MIN(temperature) FROM temperature_record WHERE userId = :userId AND deviceId = :deviceId AND temperature > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getMinTemperature(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT COUNT(*) FROM temperature_record WHERE uploadStatus != 1")
    suspend fun countPending(): Int

    /**
     * Clears the table for every user and device.
     */
    @Query("DELETE FROM temperature_record")
    suspend fun deleteAll()
}
