/*
 * Request body asking for an email code for a scene; by default Gson leaves a null locale out of
 * the JSON.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class EmailCodeReq(
    @SerializedName("email") val email: String,
    @SerializedName("scene") val scene: String,
    @SerializedName("locale") val locale: String?,
)
