/*
 * Request body that uploads heart rate records as one batch.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Field names and types match the daily health analysis and health alert batch requests; only the
 * record type differs.
 */
data class UploadHeartRateBatchReq(
    @SerializedName("clientBatchId")    val clientBatchId: String,
    @SerializedName("serverDeviceId")   val serverDeviceId: String,
    @SerializedName("clientCreatedAt")  val clientCreatedAt: Long,
    @SerializedName("records")          val records: List<HeartRateRecordDto>,
)
