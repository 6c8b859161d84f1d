/*
 * Sends one ECG file's JSON content as a string, with its file name and client update time.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadEcgJsonReq(
    @SerializedName("fileName") val fileName: String,
    @SerializedName("contentJson") val contentJson: String,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long,
)
