/*
 * Room access to hrv_record samples, scoped by userId and deviceId in every query except
 * countPending and deleteAll. Inserts REPLACE clashing rows, range reads include both timestamp
 * bounds and come oldest first, and the Flow form re-queries on any table change. Rows lacking a
 * sdkRecordId can be listed by window and pruned, one timestamp per call, down to the row named by
 * keepLocalId, while rows that have a sdkRecordId are left alone by both queries.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.HrvEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface HrvDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: HrvEntity)

    /**
     * The whole list is written in one Room transaction, and a key repeated in the list ends with
     * its last occurrence.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<HrvEntity>)

    /**
     * Both bounds are inclusive, and rows come oldest first.
     */
    @Query("SELECT * FROM hrv_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<HrvEntity>

    @Query("SELECT * FROM hrv_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<HrvEntity>>

    /**
     * Rows come newest first, at most limit of them, with no time filter.
     */
    @Query("SELECT * FROM hrv_record WHERE userId = :userId AND deviceId = :deviceId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecent(userId: Long, deviceId: String, limit: Int): List<HrvEntity>

    /**
     * Returns the number of deleted rows.
     */
    @Query("DELETE FROM hrv_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun deleteRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Counts exactly the rows getRange would load for the same arguments.
     */
    @Query(
        """
        SELECT COUNT(*) FROM hrv_record
        WHERE userId = :userId AND deviceId = :deviceId
        AND timestamp BETWEEN :startTime AND :endTime
        """
    )
    suspend fun countRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Rows with no sdkRecordId in the window, in no set order.
     */
    @Query("SELECT * FROM hrv_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :from AND :to AND sdkRecordId IS NULL")
    suspend fun findRealtimeSingles(userId: Long, deviceId: String, from: Long, to: Long): List<HrvEntity>

    /**
     * Among sdkRecordId-less rows at this exact timestamp, only keepLocalId survives. Synced rows are
     * never deleted here.
     */
    @Query("DELETE FROM hrv_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp = :timestamp AND sdkRecordId IS NULL AND localId <> :keepLocalId")
    suspend fun deleteDuplicatesForTimestamp(userId: Long, deviceId: String, timestamp: Long, keepLocalId: String)

    /**
     * An hrvValue of 0 or below is excluded here and in the MAX and MIN queries below, so for
     * values 0, 40 and 60 the average is 50. The average comes back as a Float and the extremes as
     * an Int, and each is null when no row qualifies.
     */
    @Query("SELECT AVG(hrvValue) FROM hrv_record WHERE userId = :userId AND deviceId = :deviceId AND hrvValue > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getAvgHrv(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MAX(hrvValue) FROM hrv_record WHERE userId = :userId AND deviceId = :deviceId AND hrvValue > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getMaxHrv(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT MIN(hrvValue) FROM hrv_record WHERE userId = :userId AND deviceId = :deviceId AND hrvValue > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getMinHrv(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT COUNT(*) FROM hrv_record WHERE uploadStatus != 1")
    suspend fun countPending(): Int

    @Query("DELETE FROM hrv_record")
    suspend fun deleteAll()
}
