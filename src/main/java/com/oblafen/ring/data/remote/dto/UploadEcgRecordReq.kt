/*
 * Pairs one ECG record with the server device ID it is uploaded under.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadEcgRecordReq(
    @SerializedName("serverDeviceId") val serverDeviceId: String,
    @SerializedName("record") val record: EcgRecordDto,
)
