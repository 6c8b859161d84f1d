/*
 * Sends an avatar file as one string field, along with its file name, MIME type and a client
 * timestamp, serialized by Gson.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadAvatarReq(
    @SerializedName("fileName")
    val fileName: String,
    @SerializedName("mimeType")
    val mimeType: String,
    @SerializedName("contentBase64")
    val contentBase64: String,
    @SerializedName("clientUpdatedAt")
    val clientUpdatedAt: Long
)
