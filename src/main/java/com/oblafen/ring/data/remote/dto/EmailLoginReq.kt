package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only email and password are required; the metadata fields left null send no key.
 */
data class EmailLoginReq(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("clientUserId") val clientUserId: String? = null,
    @SerializedName("appVersion") val appVersion: String? = null,
    @SerializedName("deviceModel") val deviceModel: String? = null,
    @SerializedName("osVersion") val osVersion: String? = null,
    @SerializedName("locale") val locale: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
)
