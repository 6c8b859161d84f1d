/*
 * Stores and queries heart_rate_record rows through Room, and almost every query is scoped to one
 * userId and deviceId pair. Inserts use REPLACE, so a row whose key is already stored is swapped
 * for the new one. Reads come either as one-shot suspend lists or as Flows that Room re-runs
 * whenever the table changes. Time filters use BETWEEN on timestamp, which includes both bounds.
 * countPending and deleteAll are the exceptions to the scoping and act on every user and device.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.HeartRateEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface HeartRateDao {

    /**
     * With REPLACE, SQLite deletes any stored row that clashes on the primary key or a unique
     * index and then inserts this one, so writing the same key twice leaves the later values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: HeartRateEntity)

    /**
     * Room writes the whole list in one transaction, and if two items share a key, the later one
     * in the list is what remains.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<HeartRateEntity>)

    /**
     * Rows come oldest first, and both bounds count: with startTime 1000 and endTime 2000, rows at
     * exactly 1000 and 2000 are returned.
     */
    @Query("SELECT * FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<HeartRateEntity>

    /**
     * Returns the same rows as getRange, but the Flow emits a fresh list after any write to
     * heart_rate_record, even a write outside this window.
     */
    @Query("SELECT * FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<HeartRateEntity>>

    @Query("SELECT * FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecent(userId: Long, deviceId: String, limit: Int): List<HeartRateEntity>

    @Query("DELETE FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun deleteRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Unlike deleteRange, it also requires source to match exactly, and it returns no count.
     */
    @Query("DELETE FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId AND source = :source AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun deleteBySourceRange(userId: Long, deviceId: String, source: String, startTime: Long, endTime: Long)

    @Query(
        """
        SELECT COUNT(*) FROM heart_rate_record
        WHERE userId = :userId AND deviceId = :deviceId
        AND timestamp BETWEEN :startTime AND :endTime
        """
    )
    suspend fun countRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    @Query("SELECT COUNT(*) FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId")
    suspend fun countAll(userId: Long, deviceId: String): Int

    /**
     * Returns only rows without a sdkRecordId in the window, unordered. deleteDuplicatesForTimestamp
     * below prunes the same kind of rows.
     */
    @Query("SELECT * FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :from AND :to AND sdkRecordId IS NULL")
    suspend fun findRealtimeSingles(userId: Long, deviceId: String, from: Long, to: Long): List<HeartRateEntity>

    /**
     * Removes every sdkRecordId-less row at exactly this timestamp except keepLocalId. Rows that have a
     * sdkRecordId are never touched.
     */
    @Query("DELETE FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp = :timestamp AND sdkRecordId IS NULL AND localId <> :keepLocalId")
    suspend fun deleteDuplicatesForTimestamp(userId: Long, deviceId: String, timestamp: Long, keepLocalId: String)

    /**
     * Rows with bpm 0 or below are skipped here and in the MAX and MIN queries below, so rows of
     * 0, 60 and 80 average to 70 rather than about 46.7. With no row left, SQL gives NULL and the
     * result is null.
     */
    @Query("SELECT AVG(bpm) FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId AND bpm > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getAvgBpm(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MAX(bpm) FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId AND bpm > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getMaxBpm(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT MIN(bpm) FROM heart_rate_record WHERE userId = :userId AND deviceId = :deviceId AND bpm > 0 AND timestamp BETWEEN :startTime AND :endTime")
    suspend fun getMinBpm(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT COUNT(*) FROM heart_rate_record WHERE uploadStatus != 1")
    suspend fun countPending(): Int

    @Query("DELETE FROM heart_rate_record")
    suspend fun deleteAll()
}
