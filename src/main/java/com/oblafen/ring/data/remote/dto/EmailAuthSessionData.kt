/*
 * Session data returned after email authentication: the server user id, the account type, and an
 * access token and a refresh token, each with its own expiry value.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class EmailAuthSessionData(
    @SerializedName("serverUserId") val serverUserId: String,
    @SerializedName("accountType") val accountType: String,
    @SerializedName("email") val email: String?,
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("accessTokenExpiresAt") val accessTokenExpiresAt: Long,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("refreshTokenExpiresAt") val refreshTokenExpiresAt: Long,
    @SerializedName("gm") val generateMockData: Boolean? = null,
    @SerializedName("profile") val profile: EmailAuthProfileDto? = null,
)
