package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.oblafen.ring.data.local.entity.DeviceEntity
import kotlinx.coroutines.flow.Flow

/**
 * Most queries sort by the first non-null of connected_at, app_disconnected_at and updated_at,
 * newest first, with updated_at breaking ties.
 */
@Dao
interface DeviceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(device: DeviceEntity)

    @Query(
        "SELECT * FROM devices " +
            "WHERE user_id = :userId " +
            "AND mac_address = :macAddress " +
            "LIMIT 1"
    )
    suspend fun findByUserAndMac(userId: Long, macAddress: String): DeviceEntity?

    @Query(
        "SELECT * FROM devices " +
            "WHERE user_id = :userId " +
            "AND unbound_at IS NULL " +
            "ORDER BY connected_at DESC LIMIT 1"
    )
    /**
     * Sorts by connected_at alone. In SQLite, NULL sorts lowest, so devices never connected come
     * last.
     */
    suspend fun findLatestBoundDevice(userId: Long): DeviceEntity?

    @Query(
        "SELECT * FROM devices " +
            "WHERE user_id = :userId " +
            "AND is_auto_connect_target = 1 " +
            "ORDER BY COALESCE(connected_at, app_disconnected_at, updated_at) DESC, updated_at DESC LIMIT 1"
    )
    /**
     * Returns null when no device of the user is marked.
     */
    suspend fun findAutoConnectTarget(userId: Long): DeviceEntity?

    @Query(
        "SELECT * FROM devices " +
            "WHERE user_id = :userId " +
            "ORDER BY COALESCE(connected_at, app_disconnected_at, updated_at) DESC, updated_at DESC LIMIT 1"
    )
    suspend fun findLatestDevice(userId: Long): DeviceEntity?

    @Query(
        "SELECT * FROM devices " +
            "WHERE user_id = :userId " +
            "AND unbound_at IS NULL " +
            "ORDER BY COALESCE(connected_at, app_disconnected_at, updated_at) DESC, updated_at DESC"
    )
    suspend fun getBoundDevices(userId: Long): List<DeviceEntity>

    @Query("SELECT * FROM devices WHERE device_id = :deviceId LIMIT 1")
    suspend fun getDevice(deviceId: String): DeviceEntity?

    @Query(
        "SELECT * FROM devices " +
            "WHERE user_id = :userId " +
            "ORDER BY COALESCE(connected_at, app_disconnected_at, updated_at) DESC, updated_at DESC LIMIT 1"
    )
    fun observeLatestDevice(userId: Long): Flow<DeviceEntity?>

    @Query(
        "SELECT * FROM devices " +
            "WHERE user_id = :userId " +
            "AND unbound_at IS NULL " +
            "ORDER BY COALESCE(connected_at, app_disconnected_at, updated_at) DESC, updated_at DESC LIMIT 1"
    )
    fun observeLatestBoundDevice(userId: Long): Flow<DeviceEntity?>

    @Query(
        "SELECT * FROM devices " +
            "WHERE user_id = :userId " +
            "AND is_auto_connect_target = 1 " +
            "ORDER BY COALESCE(connected_at, app_disconnected_at, updated_at) DESC, updated_at DESC LIMIT 1"
    )
    fun observeAutoConnectTarget(userId: Long): Flow<DeviceEntity?>

    @Query(
        "SELECT EXISTS(" +
            "SELECT 1 FROM devices " +
            "WHERE user_id = :userId LIMIT 1" +
            ")"
    )
    /**
     * Emits true for any stored device of the user, bound or unbound.
     */
    fun observeHasConnectionHistory(userId: Long): Flow<Boolean>

    @Query("SELECT * FROM devices WHERE device_id = :deviceId")
    fun observeDeviceById(deviceId: String): Flow<DeviceEntity?>

    @Query(
        "UPDATE devices " +
            "SET user_id = :userId, " +
            "mac_address = :macAddress, " +
            "server_device_id = :serverDeviceId, " +
            "cloud_binding_status = :cloudBindingStatus, " +
            "connected_at = :connectedAt, " +
            "updated_at = :updatedAt, " +
            "unbound_at = NULL, " +
            "app_disconnected_at = NULL, " +
            "disconnect_reason = NULL " +
            "WHERE device_id = :deviceId"
    )
    /**
     * Reconnecting rebinds the device by clearing unbound_at, app_disconnected_at and
     * disconnect_reason. The auto-connect flag is left unchanged.
     */
    suspend fun markDeviceConnected(
        deviceId: String,
        macAddress: String,
        userId: Long,
        serverDeviceId: String,
        cloudBindingStatus: Int,
        connectedAt: Long,
        updatedAt: Long
    )

    @Query("UPDATE devices SET brand_name = :brandName, updated_at = :updatedAt WHERE device_id = :deviceId")
    suspend fun updateBrandName(deviceId: String, brandName: String, updatedAt: Long)

    /**
     * Sets connected_at but not updated_at. Not limited by user.
     */
    @Query("UPDATE devices SET is_auto_connect_target = 1, connected_at = :connectedAt WHERE device_id = :deviceId")
    suspend fun markAutoConnectTarget(deviceId: String, connectedAt: Long)

    /**
     * Clears the flag on every device of the user, including the one about to be marked.
     */
    @Query("UPDATE devices SET is_auto_connect_target = 0, updated_at = :updatedAt WHERE user_id = :userId")
    suspend fun clearAutoConnectTarget(userId: Long, updatedAt: Long)

    @Query(
        "UPDATE devices " +
            "SET is_auto_connect_target = 0, " +
            "updated_at = :updatedAt " +
            "WHERE user_id = :userId " +
            "AND device_id != :deviceId"
    )
    /**
     * Leaves the flag on deviceId untouched.
     */
    suspend fun clearOtherAutoConnectTargets(userId: Long, deviceId: String, updatedAt: Long)

    @Query(
        "UPDATE devices " +
            "SET app_disconnected_at = :disconnectedAt, " +
            "disconnect_reason = :reason, " +
            "updated_at = :disconnectedAt, " +
            "unbound_at = CASE WHEN :reason = 'OTA升级前断开连接' THEN NULL ELSE :disconnectedAt END " +
            "WHERE device_id = :deviceId"
    )
    /**
     * updated_at takes disconnectedAt. The device stays bound only when reason equals the literal
     * in the CASE. Any other reason also sets unbound_at.
     */
    suspend fun markUserDisconnected(deviceId: String, disconnectedAt: Long, reason: String)

    @Query("UPDATE devices SET unbound_at = :disconnectedAt, disconnect_reason = :reason WHERE device_id = :deviceId")
    suspend fun unbindDevice(deviceId: String, disconnectedAt: Long, reason: String)

    @Query("UPDATE devices SET app_disconnected_at = :disconnectedAt, disconnect_reason = :reason WHERE device_id = :deviceId")
    suspend fun updateDisconnectInfo(deviceId: String, disconnectedAt: Long, reason: String)

    @Query(
        "UPDATE devices " +
            "SET device_name = :name, " +
            "model = :model, " +
            "brand_name = :brandName, " +
            "firmware_version = :firmwareVersion, " +
            "hardware_version = :hardwareVersion, " +
            "battery_power_percent = COALESCE(:batteryPercent, battery_power_percent), " +
            "sdk_device_id = COALESCE(:sdkDeviceId, sdk_device_id), " +
            "updated_at = :connectedAt " +
            "WHERE device_id = :deviceId"
    )
    /**
     * A null battery level or sdkDeviceId keeps the stored value. Every other field is
     * overwritten. updated_at takes connectedAt.
     */
    suspend fun updateDeviceInfo(
        deviceId: String,
        name: String,
        model: String,
        brandName: String,
        firmwareVersion: String,
        hardwareVersion: String,
        batteryPercent: Int?,
        sdkDeviceId: Int?,
        connectedAt: Long
    )

    @Query(
        "UPDATE devices " +
            "SET battery_power_percent = :percent, " +
            "updated_at = :updatedAt " +
            "WHERE device_id = :deviceId"
    )
    suspend fun updateBattery(deviceId: String, percent: Int, updatedAt: Long)

    @Query(
        "UPDATE devices " +
            "SET server_device_id = :serverDeviceId, " +
            "cloud_binding_status = :cloudBindingStatus, " +
            "updated_at = :updatedAt " +
            "WHERE device_id = :deviceId"
    )
    /**
     * Leaves connection and binding times unchanged.
     */
    suspend fun updateCloudBinding(
        deviceId: String,
        serverDeviceId: String?,
        cloudBindingStatus: Int,
        updatedAt: Long
    )

    /**
     * Running both steps in one transaction stops readers from seeing a user with no target in
     * between. If deviceId matches no row, the user ends with no target.
     */
    @Transaction
    suspend fun setAutoConnectTarget(userId: Long, deviceId: String, now: Long) {
        clearAutoConnectTarget(userId, now)
        markAutoConnectTarget(deviceId, now)
    }
}
