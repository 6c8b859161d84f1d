/*
 * Request body that Gson turns into JSON to upload sport session records as one batch.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Nothing limits the size of records; an empty list becomes an empty JSON array.
 */
data class UploadSportSessionBatchReq(
    @SerializedName("clientBatchId")    val clientBatchId: String,
    @SerializedName("serverDeviceId")   val serverDeviceId: String,
    @SerializedName("clientCreatedAt")  val clientCreatedAt: Long,
    @SerializedName("records")          val records: List<SportSessionRecordDto>
)
