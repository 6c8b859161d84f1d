/*
 * Room access to uric_acid_record rows, which findByIdentity looks up by user, device and exact
 * timestamp. There are two insert paths: upsertAll replaces rows that clash on a key, while
 * insertAllIgnore skips them and keeps what is stored. update rewrites a row matched by primary
 * key. getPending reads rows at uploadStatus 0, and markUploaded sets uploadStatus to 1.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.oblafen.ring.data.local.entity.UricAcidEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UricAcidDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<UricAcidEntity>)

    /**
     * Rows come newest first with both bounds included, and the Flow re-emits on any change to the
     * table.
     */
    @Query("SELECT * FROM uric_acid_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp DESC")
    fun observeRange(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<UricAcidEntity>>

    @Query("SELECT * FROM uric_acid_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp = :timestamp LIMIT 1")
    suspend fun findByIdentity(
        userId: Long,
        deviceId: String,
        timestamp: Long
    ): UricAcidEntity?

    @Query("SELECT * FROM uric_acid_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :from AND :to AND sdkRecordId IS NULL ORDER BY timestamp DESC")
    suspend fun findRealtimeSingles(
        userId: Long,
        deviceId: String,
        from: Long,
        to: Long
    ): List<UricAcidEntity>

    /**
     * Returns only rows at uploadStatus 0, oldest first, at most limit of them.
     */
    @Query("SELECT * FROM uric_acid_record WHERE userId = :userId AND deviceId = :deviceId AND uploadStatus = 0 ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getPending(userId: Long, deviceId: String, limit: Int): List<UricAcidEntity>

    /**
     * Counts every status but 1 for the user across all devices, so rows at a status other than 0
     * or 1 are counted here but never returned by getPending.
     */
    @Query("SELECT COUNT(*) FROM uric_acid_record WHERE userId = :userId AND uploadStatus != 1")
    suspend fun countPending(userId: Long): Int

    /**
     * Not scoped by user or device. It sets status 1.
     */
    @Query("UPDATE uric_acid_record SET uploadStatus = 1, updatedAt = :updatedAt WHERE localId IN (:ids)")
    suspend fun markUploaded(ids: List<String>, updatedAt: Long)

    /**
     * The stored row of this user at this timestamp, on any device; null if there is none.
     */
    @Query("SELECT * FROM uric_acid_record WHERE userId = :userId AND timestamp = :timestamp LIMIT 1")
    suspend fun getByUserIdAndTimestamp(userId: Long, timestamp: Long): UricAcidEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllIgnore(records: List<UricAcidEntity>)

    /**
     * Room matches the row on its primary key; a row not yet stored is not inserted.
     */
    @Update
    suspend fun update(record: UricAcidEntity)
}
