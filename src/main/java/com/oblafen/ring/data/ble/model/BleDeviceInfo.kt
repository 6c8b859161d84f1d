package com.oblafen.ring.data.ble.model

/**
 * 设备信息
 */
data class BleDeviceInfo(
    val deviceId: String,
    val name: String?,
    val mac: String?,
    val firmwareVersion: String? = null,
    val hardwareVersion: String? = null,
    val model: String? = null,
    val batteryLevel: Int? = null,
    val serialNumber: String? = null,
    val sdkDeviceId: Int? = null  // SDK设备ID
)
