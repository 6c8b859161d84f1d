/*
 * Sends one ECG image inline as Base64 text, with its file name and client update time.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadEcgImageReq(
    @SerializedName("fileName") val fileName: String,
    @SerializedName("contentBase64") val contentBase64: String,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long,
)
