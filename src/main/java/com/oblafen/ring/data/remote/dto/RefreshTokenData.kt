/*
 * Holds an access and refresh token, each with its expiry, as Gson-mapped JSON fields.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * generateMockData reads the JSON key gm and defaults to null when omitted.
 */
data class RefreshTokenData(
    @SerializedName("accessToken")
    val accessToken: String,

    @SerializedName("accessTokenExpiresAt")
    val accessTokenExpiresAt: Long,

    @SerializedName("refreshToken")
    val refreshToken: String,

    @SerializedName("refreshTokenExpiresAt")
    val refreshTokenExpiresAt: Long,

    @SerializedName("gm")
    val generateMockData: Boolean? = null,
)
