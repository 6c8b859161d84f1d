/*
 * Holds one blood oxygen reading for transfer, which Gson maps to JSON under the annotated
 * SerializedName keys.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Has the same fields as the blood lipid record, except that the reading is spo2, stored as a
 * Long.
 */
data class BloodOxygenRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("sdkRecordId") val sdkRecordId: String? = null,
    @SerializedName("recordedAt") val recordedAt: Long,
    @SerializedName("spo2") val spo2: Long,
    @SerializedName("measureMode") val measureMode: Long,
    @SerializedName("source") val source: String,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null,
)
