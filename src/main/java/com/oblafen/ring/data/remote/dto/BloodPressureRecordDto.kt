package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 血压记录 DTO（收缩压/舒张压成对；一条 record 一对值）
 */
data class BloodPressureRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("sdkRecordId") val sdkRecordId: String? = null,
    @SerializedName("recordedAt") val recordedAt: Long,
    @SerializedName("systolic") val systolic: Long,
    @SerializedName("diastolic") val diastolic: Long,
    @SerializedName("heartRate") val heartRate: Long? = null,
    @SerializedName("measureMode") val measureMode: Long,
    @SerializedName("source") val source: String,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null
)
