/*
 * Room access to blood lipid readings per user, device and timestamp. Batches can either replace
 * clashing rows or skip them, and single rows are updated in place. Pending rows are paged oldest
 * first and then marked uploaded by localId.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.oblafen.ring.data.local.entity.BloodLipidEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BloodLipidDao {
    /**
     * REPLACE overwrites a clashing row, unlike insertAllIgnore, which keeps the stored row and
     * drops the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<BloodLipidEntity>)

    @Query(
        """
        SELECT * FROM blood_lipid_record
        WHERE userId = :userId AND deviceId = :deviceId AND timestamp = :timestamp
        LIMIT 1
        """
    )
    suspend fun findByIdentity(userId: Long, deviceId: String, timestamp: Long): BloodLipidEntity?

    @Query(
        """
        SELECT * FROM blood_lipid_record
        WHERE userId = :userId AND deviceId = :deviceId
          AND source IN ('realtime_single', 'manual_single')
          AND timestamp BETWEEN :from AND :to
        ORDER BY timestamp ASC
        """
    )
    /**
     * Returns only rows whose source is realtime_single or manual_single, oldest first; unlike the
     * oxygen and pressure versions, there is no realtime_point case and no one-per-timestamp rule.
     */
    suspend fun findRealtimeSingles(userId: Long, deviceId: String, from: Long, to: Long): List<BloodLipidEntity>

    @Query(
        """
        SELECT * FROM blood_lipid_record
        WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime
        ORDER BY timestamp ASC
        """
    )
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<BloodLipidEntity>>

    @Query(
        """
        SELECT * FROM blood_lipid_record
        WHERE userId = :userId AND deviceId = :deviceId AND uploadStatus = 0
        ORDER BY timestamp ASC
        LIMIT :limit
        """
    )
    /**
     * Oldest pending rows first, capped at limit, so repeated calls each followed by markUploaded
     * work through the backlog in time order.
     */
    suspend fun getPending(userId: Long, deviceId: String, limit: Int): List<BloodLipidEntity>

    /**
     * Counts one user's pending rows across all devices, whereas getPending is limited to one
     * device.
     */
    @Query("SELECT count(*) FROM blood_lipid_record WHERE userId = :userId AND uploadStatus = 0")
    suspend fun countPending(userId: Long): Int

    /**
     * Sets uploadStatus to 1 by localId. An empty id list matches no rows.
     */
    @Query("UPDATE blood_lipid_record SET uploadStatus = 1, updatedAt = :updatedAt WHERE localId IN (:ids)")
    suspend fun markUploaded(ids: List<String>, updatedAt: Long)

    /**
     * The stored row of this user at this timestamp, on any device; null if there is none.
     */
    @Query("SELECT * FROM blood_lipid_record WHERE userId = :userId AND timestamp = :timestamp LIMIT 1")
    suspend fun getByUserIdAndTimestamp(userId: Long, timestamp: Long): BloodLipidEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllIgnore(records: List<BloodLipidEntity>)

    @Update
    suspend fun update(record: BloodLipidEntity)
}
