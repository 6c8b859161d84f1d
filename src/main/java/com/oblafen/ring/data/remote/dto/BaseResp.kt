package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

// Data Transfer Objects for API communication
// 基础返回包装
data class BaseResp(
    @SerializedName("code") val code: String,
    @SerializedName("message") val message: String,
    @SerializedName("requestId") val requestId: String?,
    @SerializedName("serverTime") val serverTime: Long
)
