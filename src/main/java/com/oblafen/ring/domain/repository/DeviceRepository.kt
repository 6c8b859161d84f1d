/*
 * Declares the store of devices per user. It offers streams and one-shot reads of bound, latest
 * and auto-connect devices, and writes for connection, disconnection, battery, brand, device
 * details and unbinding. Every stream and single-device read is nullable, so callers must handle
 * the case where no device matches.
 */
package com.oblafen.ring.domain.repository

import com.oblafen.ring.data.local.entity.DeviceEntity

import kotlinx.coroutines.flow.Flow

interface DeviceRepository {
    fun observeLatestBoundDevice(userId: Long): Flow<DeviceEntity?>
    fun observeLatestDevice(userId: Long): Flow<DeviceEntity?>
    fun observeDevice(deviceId: String): Flow<DeviceEntity?>
    fun observeAutoConnectTarget(userId: Long): Flow<DeviceEntity?>
    suspend fun getDevice(deviceId: String): DeviceEntity?
    suspend fun getBoundDevices(userId: Long): List<DeviceEntity>
    suspend fun getAutoConnectTarget(userId: Long): DeviceEntity?
    suspend fun getLatestBoundDevice(userId: Long): DeviceEntity?
    suspend fun getLatestDevice(userId: Long): DeviceEntity?
    suspend fun upsertDevice(device: DeviceEntity)
    suspend fun setAutoConnectTarget(userId: Long, deviceId: String)
    /**
     * Takes the same user and device pair as setAutoConnectTarget, so both calls can name the one
     * device that should stay the target.
     */
    suspend fun clearOtherAutoConnectTargets(userId: Long, deviceId: String)
    /**
     * Only serverDeviceId is nullable here, so a connection can be recorded without a server id
     * but never without a MAC address or user.
     */
    suspend fun markDeviceConnected(
        deviceId: String,
        macAddress: String,
        userId: Long,
        serverDeviceId: String?,
        cloudBindingStatus: Int,
        connectedAt: Long
    )
    suspend fun markUserDisconnected(deviceId: String, reason: String)
    suspend fun updateBattery(deviceId: String, percent: Int)
    suspend fun updateBrandName(deviceId: String, brandName: String)
    /**
     * Every field but deviceId and connectedAt is nullable, so callers may pass null when they lack it.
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
    /**
     * Unlike markUserDisconnected, this takes the disconnect time as well as the reason.
     */
    suspend fun updateDisconnectInfo(deviceId: String, disconnectedAt: Long, reason: String)
    suspend fun unbindDevice(deviceId: String, reason: String)
}
