/*
 * Holds a guest session reply that Gson fills from the JSON keys named in each @SerializedName
 * annotation.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Fields are non-null Kotlin types, yet Gson can leave one null when its key is missing.
 */
data class GuestSessionData(
    @SerializedName("created")
    val created: Boolean,
    @SerializedName("serverUserId")
    val serverUserId: String,
    @SerializedName("accountType")
    val accountType: String,
    @SerializedName("accessToken")
    val accessToken: String,
    @SerializedName("accessTokenExpiresAt")
    val accessTokenExpiresAt: Long,
    @SerializedName("refreshToken")
    val refreshToken: String,
    @SerializedName("refreshTokenExpiresAt")
    val refreshTokenExpiresAt: Long
)
