package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The DataResp envelope plus the lockout fields of a failed login (21002/21007/21009), which sit
 * beside data rather than inside it.
 */
data class EmailLoginResp(
    @SerializedName("code") val code: String,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: EmailAuthSessionData?,
    @SerializedName("remainingAttempts") val remainingAttempts: Int? = null,
    @SerializedName("lockedUntil") val lockedUntil: Long? = null,
    @SerializedName("requestId") val requestId: String? = null,
    @SerializedName("serverTime") val serverTime: Long = 0L,
)
