/*
 * Stores each user's devices with their connection, binding, auto-connect and cloud state. Connect
 * and disconnect paths set isBound and the timestamps through targeted UPDATE statements, while
 * queries and flows pick the most relevant device with the shared COALESCE ordering.
 * setAutoConnectTarget clears the flag on all of a user's devices and then sets it on one, inside
 * a single transaction. Most updates match on deviceId alone, so they change the row whatever its
 * userId.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.oblafen.ring.data.local.entity.DeviceEntity
import kotlinx.coroutines.flow.Flow

/**
 * Most queries sort by the first non-null of lastConnectedAt, lastDisconnectedAt and updatedAt,
 * newest first, with updatedAt breaking ties.
 */
@Dao
interface DeviceDao {
    /**
     * REPLACE rewrites the whole row on a key conflict, so every column is taken from the given
     * entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(device: DeviceEntity)

    @Query(
        "SELECT * FROM device " +
            "WHERE userId = :userId " +
            "AND macAddress = :macAddress " +
            "LIMIT 1"
    )
    /**
     * The MAC is matched exactly as stored, so callers must pass it in the same case and format.
     */
    suspend fun findByUserAndMac(userId: Long, macAddress: String): DeviceEntity?

    @Query(
        "SELECT * FROM device " +
            "WHERE userId = :userId " +
            "AND isBound = 1 " +
            "ORDER BY lastConnectedAt DESC LIMIT 1"
    )
    /**
     * Sorts by lastConnectedAt alone. In SQLite, NULL sorts lowest, so devices never connected come
     * last.
     */
    suspend fun findLatestBoundDevice(userId: Long): DeviceEntity?

    @Query(
        "SELECT * FROM device " +
            "WHERE userId = :userId " +
            "AND isAutoConnectTarget = 1 " +
            "ORDER BY COALESCE(lastConnectedAt, lastDisconnectedAt, updatedAt) DESC, updatedAt DESC LIMIT 1"
    )
    /**
     * Example: one device last connected at 100, and another never connected but disconnected at
     * 150. COALESCE gives 100 and 150, so the second device is returned.
     */
    suspend fun findAutoConnectTarget(userId: Long): DeviceEntity?

    @Query(
        "SELECT * FROM device " +
            "WHERE userId = :userId " +
            "ORDER BY COALESCE(lastConnectedAt, lastDisconnectedAt, updatedAt) DESC, updatedAt DESC LIMIT 1"
    )
    /**
     * Unlike findLatestBoundDevice, this includes unbound devices and falls back to the disconnect
     * or update time when lastConnectedAt is null.
     */
    suspend fun findLatestDevice(userId: Long): DeviceEntity?

    @Query(
        "SELECT * FROM device " +
            "WHERE userId = :userId " +
            "AND isBound = 1 " +
            "ORDER BY COALESCE(lastConnectedAt, lastDisconnectedAt, updatedAt) DESC, updatedAt DESC"
    )
    /**
     * All bound devices of the user, ordered the same way, with the most relevant first.
     */
    suspend fun getBoundDevices(userId: Long): List<DeviceEntity>

    /**
     * Returns null when no row has this deviceId.
     */
    @Query("SELECT * FROM device WHERE deviceId = :deviceId LIMIT 1")
    suspend fun getDevice(deviceId: String): DeviceEntity?

    @Query(
        "SELECT * FROM device " +
            "WHERE userId = :userId " +
            "ORDER BY COALESCE(lastConnectedAt, lastDisconnectedAt, updatedAt) DESC, updatedAt DESC LIMIT 1"
    )
    /**
     * Re-emits whenever the device table changes, even when the chosen row stays the same.
     */
    fun observeLatestDevice(userId: Long): Flow<DeviceEntity?>

    @Query(
        "SELECT * FROM device " +
            "WHERE userId = :userId " +
            "AND isBound = 1 " +
            "ORDER BY COALESCE(lastConnectedAt, lastDisconnectedAt, updatedAt) DESC, updatedAt DESC LIMIT 1"
    )
    fun observeLatestBoundDevice(userId: Long): Flow<DeviceEntity?>

    @Query(
        "SELECT * FROM device " +
            "WHERE userId = :userId " +
            "AND isAutoConnectTarget = 1 " +
            "ORDER BY COALESCE(lastConnectedAt, lastDisconnectedAt, updatedAt) DESC, updatedAt DESC LIMIT 1"
    )
    fun observeAutoConnectTarget(userId: Long): Flow<DeviceEntity?>

    @Query(
        "SELECT EXISTS(" +
            "SELECT 1 FROM device " +
            "WHERE userId = :userId LIMIT 1" +
            ")"
    )
    /**
     * Emits true once the user has any device row, bound or not, and false otherwise.
     */
    fun observeHasConnectionHistory(userId: Long): Flow<Boolean>

    /**
     * Emits null while no row has this deviceId.
     */
    @Query("SELECT * FROM device WHERE deviceId = :deviceId")
    fun observeDeviceById(deviceId: String): Flow<DeviceEntity?>

    /**
     * serverDeviceId and cloudBindingStatus are overwritten, so a null serverDeviceId clears a
     * stored one.
     */
    @Query(
        "UPDATE device " +
            "SET userId = :userId, " +
            "macAddress = :macAddress, " +
            "serverDeviceId = :serverDeviceId, " +
            "cloudBindingStatus = :cloudBindingStatus, " +
            "lastConnectedAt = :connectedAt, " +
            "updatedAt = :updatedAt, " +
            "isBound = 1, " +
            "lastDisconnectedAt = NULL, " +
            "lastDisconnectReason = NULL " +
            "WHERE deviceId = :deviceId"
    )
    /**
     * Reconnecting rebinds the device by setting isBound and clearing lastDisconnectedAt and
     * lastDisconnectReason. The auto-connect flag is left unchanged.
     */
    suspend fun markDeviceConnected(
        deviceId: String,
        macAddress: String,
        userId: Long,
        serverDeviceId: String?,
        cloudBindingStatus: Int,
        connectedAt: Long,
        updatedAt: Long
    )

    /**
     * Changes only brandName and updatedAt. updateDeviceInfo overwrites brandName again on its
     * next call.
     */
    @Query("UPDATE device SET brandName = :brandName, updatedAt = :updatedAt WHERE deviceId = :deviceId")
    suspend fun updateBrandName(deviceId: String, brandName: String, updatedAt: Long)

    /**
     * Sets lastConnectedAt but not updatedAt. Not limited by user.
     */
    @Query("UPDATE device SET isAutoConnectTarget = 1, lastConnectedAt = :connectedAt WHERE deviceId = :deviceId")
    suspend fun markAutoConnectTarget(deviceId: String, connectedAt: Long)

    /**
     * Clears the flag on every device of the user and sets their updatedAt, which can reorder
     * devices in the queries that use updatedAt as a fallback or tie-breaker.
     */
    @Query("UPDATE device SET isAutoConnectTarget = 0, updatedAt = :updatedAt WHERE userId = :userId")
    suspend fun clearAutoConnectTarget(userId: Long, updatedAt: Long)

    @Query(
        "UPDATE device " +
            "SET isAutoConnectTarget = 0, " +
            "updatedAt = :updatedAt " +
            "WHERE userId = :userId " +
            "AND deviceId != :deviceId"
    )
    /**
     * Leaves the row for deviceId untouched, so its flag keeps whatever value it had. It is not
     * set here.
     */
    suspend fun clearOtherAutoConnectTargets(userId: Long, deviceId: String, updatedAt: Long)

    /**
     * lastConnectedAt is kept, so in the COALESCE ordering the device is still ranked by its last
     * connect time, while updatedAt only breaks ties.
     */
    @Query(
        "UPDATE device " +
            "SET lastDisconnectedAt = :disconnectedAt, " +
            "lastDisconnectReason = :reason, " +
            "updatedAt = :disconnectedAt, " +
            "isBound = CASE WHEN :reason = 'OTA升级前断开连接' THEN 1 ELSE 0 END " +
            "WHERE deviceId = :deviceId"
    )
    /**
     * updatedAt takes disconnectedAt. The device stays bound only when reason equals the literal
     * in the CASE. Any other reason also clears isBound.
     */
    suspend fun markUserDisconnected(deviceId: String, disconnectedAt: Long, reason: String)

    /**
     * Unlike markUserDisconnected, this leaves updatedAt unchanged and clears isBound whatever the
     * reason.
     */
    @Query("UPDATE device SET isBound = 0, lastDisconnectedAt = :disconnectedAt, lastDisconnectReason = :reason WHERE deviceId = :deviceId")
    suspend fun unbindDevice(deviceId: String, disconnectedAt: Long, reason: String)

    /**
     * Changes only the disconnect fields. isBound and updatedAt stay as they were.
     */
    @Query("UPDATE device SET lastDisconnectedAt = :disconnectedAt, lastDisconnectReason = :reason WHERE deviceId = :deviceId")
    suspend fun updateDisconnectInfo(deviceId: String, disconnectedAt: Long, reason: String)

    /**
     * COALESCE picks its first non-null argument. For example, battery 80 stores 80, while null
     * leaves a stored 65 in place.
     */
    @Query(
        "UPDATE device " +
            "SET name = :name, " +
            "model = :model, " +
            "brandName = :brandName, " +
            "firmwareVersion = :firmwareVersion, " +
            "hardwareVersion = :hardwareVersion, " +
            "batteryPercent = COALESCE(:batteryPercent, batteryPercent), " +
            "sdkDeviceId = COALESCE(:sdkDeviceId, sdkDeviceId), " +
            "updatedAt = :connectedAt " +
            "WHERE deviceId = :deviceId"
    )
    /**
     * A null battery level or sdkDeviceId keeps the stored value. Every other field is
     * overwritten. updatedAt takes connectedAt.
     */
    suspend fun updateDeviceInfo(
        deviceId: String,
        name: String?,
        model: String?,
        brandName: String?,
        firmwareVersion: String?,
        hardwareVersion: String?,
        batteryPercent: Int?,
        sdkDeviceId: Int?,
        connectedAt: Long
    )

    @Query(
        "UPDATE device " +
            "SET batteryPercent = :percent, " +
            "updatedAt = :updatedAt " +
            "WHERE deviceId = :deviceId"
    )
    /**
     * Writes the percent as given. The timestamp comes from updatedAt, not from any connection
     * time.
     */
    suspend fun updateBattery(deviceId: String, percent: Int, updatedAt: Long)

    @Query(
        "UPDATE device " +
            "SET serverDeviceId = :serverDeviceId, " +
            "cloudBindingStatus = :cloudBindingStatus, " +
            "updatedAt = :updatedAt " +
            "WHERE deviceId = :deviceId"
    )
    /**
     * A null serverDeviceId clears the stored cloud id, and cloudBindingStatus takes the given
     * value.
     */
    suspend fun updateCloudBinding(
        deviceId: String,
        serverDeviceId: String?,
        cloudBindingStatus: Int,
        updatedAt: Long
    )

    /**
     * Both updates run in one transaction, so no reader sees the user with no auto-connect target
     * between the two steps, and a failure in the second step rolls back the first.
     */
    @Transaction
    suspend fun setAutoConnectTarget(userId: Long, deviceId: String, now: Long) {
        // Clears the flag on all of the user's devices, including deviceId itself. The order
        // matters: running this after the mark would clear the flag again.
        clearAutoConnectTarget(userId, now)
        // Also sets lastConnectedAt to now, which moves this device to the front of the COALESCE
        // ordering.
        markAutoConnectTarget(deviceId, now)
    }
}
