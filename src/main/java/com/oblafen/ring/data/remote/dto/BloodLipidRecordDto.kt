/*
 * Holds one blood lipid reading for transfer, which Gson maps to JSON under the key named in each
 * SerializedName annotation.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * totalCholesterolMmol is a Double and measureMode a Long; sdkRecordId and both client timestamps
 * default to null.
 */
data class BloodLipidRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("sdkRecordId") val sdkRecordId: String? = null,
    @SerializedName("recordedAt") val recordedAt: Long,
    @SerializedName("totalCholesterolMmol") val totalCholesterolMmol: Double,
    @SerializedName("measureMode") val measureMode: Long,
    @SerializedName("source") val source: String,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null,
)
