/*
 * Groups activity records with the batch and device identifiers into one request body that Gson
 * serializes.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadActivityBatchReq(
    @SerializedName("clientBatchId")
    val clientBatchId: String,
    @SerializedName("serverDeviceId")
    val serverDeviceId: String,
    @SerializedName("clientCreatedAt")
    val clientCreatedAt: Long,
    @SerializedName("records")
    val records: List<ActivityRecordDto>
)
