package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only email, code and password are required. guestServerUserId names the guest account the
 * registration comes from, when it has one.
 */
data class EmailRegisterReq(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
    @SerializedName("password") val password: String,
    @SerializedName("clientUserId") val clientUserId: String? = null,
    @SerializedName("appVersion") val appVersion: String? = null,
    @SerializedName("deviceModel") val deviceModel: String? = null,
    @SerializedName("osVersion") val osVersion: String? = null,
    @SerializedName("locale") val locale: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("guestServerUserId") val guestServerUserId: String? = null,
    @SerializedName("profile") val profile: EmailAuthProfileDto? = null,
)
