package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.oblafen.ring.data.local.entity.DataSyncRecordEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DataSyncRecordDao {
    /**
     * Returns -1 when a row for this device and type already exists, which is then left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(record: DataSyncRecordEntity): Long

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE device_id = :deviceId " +
            "AND sync_type = :dataType LIMIT 1"
    )
    suspend fun get(deviceId: String, dataType: String): DataSyncRecordEntity?

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE device_id = :deviceId " +
            "AND sync_type = :dataType LIMIT 1"
    )
    /**
     * Emits null until a row exists.
     */
    fun observe(deviceId: String, dataType: String): Flow<DataSyncRecordEntity?>

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE device_id = :deviceId " +
            "ORDER BY updated_at DESC"
    )
    fun observeByDevice(deviceId: String): Flow<List<DataSyncRecordEntity>>

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE device_id = :deviceId " +
            "ORDER BY updated_at DESC"
    )
    suspend fun getByDevice(deviceId: String): List<DataSyncRecordEntity>

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE last_success_at > 0 AND device_id IN (:deviceIds) " +
            "ORDER BY last_success_at DESC LIMIT 1"
    )
    /**
     * Emits the record with the most recent success across the given devices. Rows that have never
     * succeeded (0) are ignored.
     */
    fun observeLatestSuccessByDeviceIds(deviceIds: List<String>): Flow<DataSyncRecordEntity?>

    @Update
    suspend fun update(record: DataSyncRecordEntity)

    @Query(
        "UPDATE data_sync_record " +
            "SET sync_status = 'syncing', " +
            "last_attempt_at = :attemptAt, " +
            "last_error = '', " +
            "updated_at = :updatedAt " +
            "WHERE device_id = :deviceId " +
            "AND sync_type = :dataType"
    )
    /**
     * Updates nothing if no row exists, so insertIfAbsent must run first.
     */
    suspend fun markAttempt(
        deviceId: String,
        dataType: String,
        attemptAt: Long,
        updatedAt: Long
    )

    @Query(
        "UPDATE data_sync_record " +
            "SET sync_status = 'synced', " +
            "last_attempt_at = :finishedAt, " +
            "last_success_at = :successAt, " +
            "device_synced_at = CASE WHEN :deviceRecordAt IS NULL THEN device_synced_at ELSE :deviceRecordAt END, " +
            "last_error = '', " +
            "consecutive_failures = 0, " +
            "total_success_count = total_success_count + 1, " +
            "record_count = :recordCount, " +
            "updated_at = :updatedAt " +
            "WHERE device_id = :deviceId " +
            "AND sync_type = :dataType"
    )
    /**
     * A null deviceRecordAt keeps the stored device_synced_at. record_count is replaced, not
     * added. consecutive_failures is reset to 0.
     */
    suspend fun markSuccess(
        deviceId: String,
        dataType: String,
        finishedAt: Long,
        successAt: Long,
        deviceRecordAt: Long?,
        recordCount: Int,
        updatedAt: Long
    )

    @Query(
        "UPDATE data_sync_record " +
            "SET sync_status = 'failed', " +
            "last_attempt_at = :finishedAt, " +
            "last_error = :error, " +
            "consecutive_failures = consecutive_failures + 1, " +
            "total_failure_count = total_failure_count + 1, " +
            "updated_at = :updatedAt " +
            "WHERE device_id = :deviceId " +
            "AND sync_type = :dataType"
    )
    /**
     * last_success_at and record_count are left as they were. Both failure counters grow by one.
     */
    suspend fun markFailed(
        deviceId: String,
        dataType: String,
        finishedAt: Long,
        error: String,
        updatedAt: Long
    )
}
