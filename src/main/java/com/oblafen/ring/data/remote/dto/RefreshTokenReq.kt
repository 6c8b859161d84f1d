/*
 * Request body pairing a refresh token with clientUserId, serialized by Gson under matching keys.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class RefreshTokenReq(
    @SerializedName("refreshToken")
    val refreshToken: String,

    @SerializedName("clientUserId")
    val clientUserId: String
)
