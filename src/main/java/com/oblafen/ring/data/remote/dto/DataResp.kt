/*
 * Generic response envelope in which Gson fills data as type T, next to the server's code and
 * message.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class DataResp<T>(
    @SerializedName("code") val code: String,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: T,
    @SerializedName("requestId") val requestId: String?,
    @SerializedName("serverTime") val serverTime: Long
)
