/*
 * Builds the JSON request for an app version check; platform and versionCode must be given, while
 * channel and versionName default to null.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CheckAppVersionReq(
    @SerializedName("platform")
    val platform: String,
    @SerializedName("channel")
    val channel: String? = null,
    @SerializedName("versionName")
    val versionName: String? = null,
    @SerializedName("versionCode")
    val versionCode: Long
)
