/*
 * Tracks sync progress for each device and data type, one row per pair. A row is first created
 * with insertIfAbsent. Each sync run then calls markAttempt when it starts and markSuccess or
 * markFailed when it ends. These updates match on deviceId and dataType and change nothing if the
 * row was never inserted. Observers read the rows as flows that re-emit on each table change.
 */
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
     * Returns the new rowid, or -1 when a row with the same key already exists and the insert is
     * ignored, which leaves the stored progress untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(record: DataSyncRecordEntity): Long

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE deviceId = :deviceId " +
            "AND dataType = :dataType LIMIT 1"
    )
    suspend fun get(deviceId: String, dataType: String): DataSyncRecordEntity?

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE deviceId = :deviceId " +
            "AND dataType = :dataType LIMIT 1"
    )
    /**
     * Emits null until a row for the pair exists, then the current row after each change.
     */
    fun observe(deviceId: String, dataType: String): Flow<DataSyncRecordEntity?>

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE deviceId = :deviceId " +
            "ORDER BY updatedAt DESC"
    )
    /**
     * Rows for every data type of the device, most recently updated first.
     */
    fun observeByDevice(deviceId: String): Flow<List<DataSyncRecordEntity>>

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE deviceId = :deviceId " +
            "ORDER BY updatedAt DESC"
    )
    suspend fun getByDevice(deviceId: String): List<DataSyncRecordEntity>

    @Query(
        "SELECT * FROM data_sync_record " +
            "WHERE lastSuccessAt > 0 AND deviceId IN (:deviceIds) " +
            "ORDER BY lastSuccessAt DESC LIMIT 1"
    )
    /**
     * Picks the row with the newest successful sync among the given devices. Rows with
     * lastSuccessAt 0 are excluded, so the flow emits null until at least one success is recorded.
     */
    fun observeLatestSuccessByDeviceIds(deviceIds: List<String>): Flow<DataSyncRecordEntity?>

    @Update
    suspend fun update(record: DataSyncRecordEntity)

    @Query(
        "UPDATE data_sync_record " +
            "SET lastAttemptAt = :attemptAt, " +
            "lastError = '', " +
            "updatedAt = :updatedAt " +
            "WHERE deviceId = :deviceId " +
            "AND dataType = :dataType"
    )
    /**
     * Clears lastError when a run starts, but leaves lastFinishedAt, lastSuccessAt and the
     * counters as they were.
     */
    suspend fun markAttempt(
        deviceId: String,
        dataType: String,
        attemptAt: Long,
        updatedAt: Long
    )

    /**
     * totalSuccess is incremented inside the statement, so each call adds exactly one without
     * reading the row first.
     */
    @Query(
        "UPDATE data_sync_record " +
            "SET lastFinishedAt = :finishedAt, " +
            "lastSuccessAt = :successAt, " +
            "lastDeviceRecordAt = CASE WHEN :deviceRecordAt IS NULL THEN lastDeviceRecordAt ELSE :deviceRecordAt END, " +
            "lastError = '', " +
            "totalSuccess = totalSuccess + 1, " +
            "lastRecordCount = :recordCount, " +
            "updatedAt = :updatedAt " +
            "WHERE deviceId = :deviceId " +
            "AND dataType = :dataType"
    )
    /**
     * A null deviceRecordAt keeps the stored lastDeviceRecordAt. lastRecordCount is replaced, not
     * added.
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

    /**
     * totalSuccess and lastDeviceRecordAt are not changed, so a failed run leaves the success
     * history intact.
     */
    @Query(
        "UPDATE data_sync_record " +
            "SET lastFinishedAt = :finishedAt, " +
            "lastError = :error, " +
            "updatedAt = :updatedAt " +
            "WHERE deviceId = :deviceId " +
            "AND dataType = :dataType"
    )
    /**
     * lastSuccessAt and lastRecordCount are left as they were.
     */
    suspend fun markFailed(
        deviceId: String,
        dataType: String,
        finishedAt: Long,
        error: String,
        updatedAt: Long
    )
}
