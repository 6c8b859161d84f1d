package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import kotlinx.coroutines.flow.Flow

/**
 * Every range query here uses BETWEEN, so both startTime and endTime are inclusive.
 */
@Dao
interface BloodSugarDao {
    /**
     * With REPLACE, SQLite deletes a row with a conflicting key and then inserts the new one, so
     * stored columns not carried by the new entity are lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: BloodSugarEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<BloodSugarEntity>)

    @Query(
        "DELETE FROM blood_sugar_record " +
            "WHERE userId = :userId AND deviceId = :deviceId AND timestamp = :timestamp " +
            "AND localId <> :keepLocalId"
    )
    /**
     * Keeps only the row with keepLocalId among rows of this user, device and timestamp. If
     * keepLocalId matches none of them, every row at that timestamp is deleted.
     */
    suspend fun deleteDuplicatesForTimestamp(
        userId: Long,
        deviceId: String,
        timestamp: Long,
        keepLocalId: String
    )

    @Query(
        "SELECT * FROM blood_sugar_record " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND timestamp BETWEEN :startTime AND :endTime " +
            "ORDER BY timestamp ASC"
    )
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<BloodSugarEntity>>

    @Query(
        "SELECT * FROM blood_sugar_record " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND timestamp BETWEEN :startTime AND :endTime " +
            "ORDER BY timestamp ASC"
    )
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<BloodSugarEntity>

    /**
     * localId is the last sort key, so rows with equal user, device and time still come back in a
     * fixed order.
     */
    @Query(
        "SELECT * FROM blood_sugar_record " +
            "ORDER BY userId ASC, deviceId ASC, timestamp ASC, localId ASC"
    )
    suspend fun getAll(): List<BloodSugarEntity>

    /**
     * Skips cloud-synced rows, rows in a batch and 'historical' rows. A NULL or empty sdkRecordId both
     * count as no batch. A NULL source fails the != test, so those rows are skipped too.
     */
    @Query(
        "SELECT * FROM blood_sugar_record " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND timestamp BETWEEN :from AND :to " +
            "AND source != 'cloud_sync' " +
            "AND (sdkRecordId IS NULL OR sdkRecordId = '') " +
            "AND (measureMode IS NULL OR measureMode != 'historical')"
    )
    suspend fun findRealtimeSingles(userId: Long, deviceId: String, from: Long, to: Long): List<BloodSugarEntity>

    @Query(
        "DELETE FROM blood_sugar_record " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND timestamp BETWEEN :startTime AND :endTime"
    )
    /**
     * Returns the number of rows deleted.
     */
    suspend fun deleteRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    @Query(
        "SELECT COUNT(*) FROM blood_sugar_record " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND timestamp BETWEEN :startTime AND :endTime"
    )
    suspend fun countRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    @Query("SELECT COUNT(*) FROM blood_sugar_record WHERE uploadStatus = 0")
    suspend fun countPending(): Int

    /**
     * Fasting rows ('1') use cut-offs of 6.1 and 7.0, and all others use 7.8 and 11.1. For
     * example, 6.5 is 'elevated' when fasting and 'normal' otherwise. Only rows with no status and
     * a value from 1.7 to 33.3 are filled. A NULL measureMode fails != 'historical', so
     * those rows are left alone.
     */
    @Query(
        "UPDATE blood_sugar_record " +
            "SET bloodSugarStatus = CASE WHEN measureMode = '1' " +
            "THEN CASE WHEN bloodSugarMmol < 6.1 THEN 'normal' " +
            "WHEN bloodSugarMmol < 7.0 THEN 'elevated' ELSE 'high' END " +
            "ELSE CASE WHEN bloodSugarMmol < 7.8 THEN 'normal' " +
            "WHEN bloodSugarMmol < 11.1 THEN 'elevated' ELSE 'high' END END " +
            "WHERE (bloodSugarStatus IS NULL OR bloodSugarStatus = '') " +
            "AND bloodSugarMmol > 0 " +
            "AND bloodSugarMmol BETWEEN 1.7 AND 33.3 " +
            "AND measureMode != 'historical'"
    )
    /**
     * Returns the number of rows updated.
     */
    suspend fun backfillBloodSugarStatus(): Int

    /**
     * Values of zero or below are ignored. The result is null when no row qualifies.
     */
    @Query("SELECT AVG(bloodSugarMmol) FROM blood_sugar_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND bloodSugarMmol > 0")
    suspend fun getAvgMmol(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MIN(bloodSugarMmol) FROM blood_sugar_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND bloodSugarMmol > 0")
    suspend fun getMinMmol(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT MAX(bloodSugarMmol) FROM blood_sugar_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime AND bloodSugarMmol > 0")
    suspend fun getMaxMmol(userId: Long, deviceId: String, startTime: Long, endTime: Long): Float?

    @Query("SELECT * FROM blood_sugar_record WHERE userId = :userId AND deviceId = :deviceId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatest(userId: Long, deviceId: String, startTime: Long, endTime: Long): BloodSugarEntity?

    @Query("DELETE FROM blood_sugar_record")
    suspend fun deleteAll()
}
