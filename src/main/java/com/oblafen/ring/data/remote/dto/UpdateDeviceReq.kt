package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 更新设备信息 请求体 */
data class UpdateDeviceReq(
    @SerializedName("name") val name: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("firmwareVersion") val firmwareVersion: String? = null,
    @SerializedName("hardwareVersion") val hardwareVersion: String? = null,
    @SerializedName("batteryPercent") val batteryPercent: Long? = null,
    @SerializedName("sdkDeviceId") val sdkDeviceId: Long? = null,
    @SerializedName("lastConnectedAt") val lastConnectedAt: Long? = null,
    @SerializedName("lastDisconnectedAt") val lastDisconnectedAt: Long? = null,
    @SerializedName("lastDisconnectReason") val lastDisconnectReason: String? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long,
    @SerializedName("capabilities") val capabilities: List<DeviceCapabilityReq>? = null,
)
