/*
 * Records one row per connection session. upsert opens a session, markDisconnected closes it by id
 * with the end time, reason and result, and reads return sessions newest connectedAt first.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.DeviceConnectionHistoryEntity

@Dao
interface DeviceConnectionHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(history: DeviceConnectionHistoryEntity)

    @Query(
        "SELECT * FROM device_connection_history " +
            "WHERE deviceId = :deviceId " +
            "ORDER BY connectedAt DESC LIMIT :limit"
    )
    /**
     * Returns at most limit sessions for the device, across all users.
     */
    suspend fun getRecent(deviceId: String, limit: Int): List<DeviceConnectionHistoryEntity>

    @Query(
        "SELECT * FROM device_connection_history " +
            "WHERE userId = :userId " +
            "ORDER BY connectedAt DESC LIMIT 1"
    )
    /**
     * Looks across all of the user's devices and returns whichever session started last, whether
     * it is still open or not.
     */
    suspend fun getLastConnectedDevice(userId: Long): DeviceConnectionHistoryEntity?

    @Query(
        "UPDATE device_connection_history " +
            "SET disconnectedAt = :disconnectedAt, " +
            "disconnectReason = :reason, " +
            "connectionResult = :result, " +
            "updatedAt = :updatedAt " +
            "WHERE id = :id"
    )
    /**
     * Needs the id of the row stored when the session opened. An unknown id updates nothing.
     */
    suspend fun markDisconnected(
        id: String,
        disconnectedAt: Long,
        reason: String,
        result: Int,
        updatedAt: Long
    )
}
