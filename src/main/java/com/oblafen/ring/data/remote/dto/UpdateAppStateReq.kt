package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 更新 App 状态 请求体 */
data class UpdateAppStateReq(
    @SerializedName("onboardingCompleted")      val onboardingCompleted: Boolean,
    @SerializedName("userInfoSetupCompleted")   val userInfoSetupCompleted: Boolean,
    @SerializedName("deviceBindingCompleted")   val deviceBindingCompleted: Boolean,
    @SerializedName("clientUpdatedAt")          val clientUpdatedAt: Long,
)
