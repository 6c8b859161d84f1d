/*
 * Gson-mapped JSON payload for one HRV reading, with hrvValue required and cvrrValue optional.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only sdkRecordId, cvrrValue and both client timestamps default to null; callers must supply
 * every other field.
 */
data class HrvRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("sdkRecordId") val sdkRecordId: String? = null,
    @SerializedName("recordedAt") val recordedAt: Long,
    @SerializedName("hrvValue") val hrvValue: Long,
    @SerializedName("cvrrValue") val cvrrValue: Long? = null,
    @SerializedName("measureMode") val measureMode: Long,
    @SerializedName("source") val source: String,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null,
)
