/*
 * Describes the JSON body sent to open a guest session, keyed by the names in each @SerializedName
 * annotation.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only clientUserId is required; Gson drops null fields from the output unless serializeNulls is
 * enabled.
 */
data class GuestSessionReq(
    @SerializedName("clientUserId")
    val clientUserId: String,
    @SerializedName("expectedServerUserId")
    val expectedServerUserId: String?,
    @SerializedName("appVersion")
    val appVersion: String?,
    @SerializedName("deviceModel")
    val deviceModel: String?,
    @SerializedName("osVersion")
    val osVersion: String?,
    @SerializedName("locale")
    val locale: String?,
    @SerializedName("timezone")
    val timezone: String?,
    @SerializedName("profile")
    val profile: GuestProfileDto?
)
