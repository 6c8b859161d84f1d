package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 血糖记录 DTO（单条）
 */
data class BloodSugarRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("sdkRecordId") val sdkRecordId: String? = null,
    @SerializedName("recordedAt") val recordedAt: Long,
    @SerializedName("bloodSugarMgDl") val bloodSugarMgDl: Long? = null,
    @SerializedName("bloodSugarMmol") val bloodSugarMmol: Double,
    @SerializedName("bloodSugarStatus") val bloodSugarStatus: String,
    @SerializedName("measureMode") val measureMode: Long,
    @SerializedName("source") val source: String,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null
)
