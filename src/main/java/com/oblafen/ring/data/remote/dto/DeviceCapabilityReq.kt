/*
 * Request body reporting the state of one device function, keyed by functionKey.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class DeviceCapabilityReq(
    @SerializedName("functionKey") val functionKey: String,
    @SerializedName("state") val state: String,
    @SerializedName("detectedAt") val detectedAt: Long? = null,
    @SerializedName("sdkType") val sdkType: String? = null,
    @SerializedName("errorMessage") val errorMessage: String? = null
)
