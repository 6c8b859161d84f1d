package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 更新健康设置 请求体 */
data class UpdateHealthSettingsReq(
    @SerializedName("serverDeviceId") val serverDeviceId: String? = null,
    @SerializedName("stepGoal") val stepGoal: Long,
    @SerializedName("sleepGoalMinutes") val sleepGoalMinutes: Long,
    @SerializedName("measureIntervalMinutes") val measureIntervalMinutes: Long,
    @SerializedName("wristLeft") val wristLeft: Boolean,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long,
)
