package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * App→服务端血糖校准请求体。
 */
data class BloodSugarCalibrationReq(
    @SerializedName("calLabel") val calLabel: String? = null,
    @SerializedName("bloodSugarMmol") val bloodSugarMmol: String,
    @SerializedName("source") val source: String? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long
)
