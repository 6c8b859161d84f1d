/*
 * Batch upload request for uric acid records, using the same JSON keys as the sport session and
 * temperature batch requests.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadUricAcidBatchReq(
    @SerializedName("clientBatchId")    val clientBatchId: String,
    @SerializedName("serverDeviceId")   val serverDeviceId: String,
    @SerializedName("clientCreatedAt")  val clientCreatedAt: Long,
    @SerializedName("records")          val records: List<UricAcidRecordDto>
)
