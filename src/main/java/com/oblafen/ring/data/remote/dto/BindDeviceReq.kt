/*
 * Request body for binding a device, which Gson converts to JSON under the key named in each
 * property's SerializedName annotation.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * A caller must supply clientDeviceId, macAddress and clientUpdatedAt; every other property is
 * optional and defaults to null.
 */
data class BindDeviceReq(
    @SerializedName("clientDeviceId") val clientDeviceId: String,
    @SerializedName("macAddress") val macAddress: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("firmwareVersion") val firmwareVersion: String? = null,
    @SerializedName("hardwareVersion") val hardwareVersion: String? = null,
    @SerializedName("sdkDeviceId") val sdkDeviceId: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long,
)
