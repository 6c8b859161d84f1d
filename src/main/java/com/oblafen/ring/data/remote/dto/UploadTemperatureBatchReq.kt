/*
 * Same batch shape as the sport session request, but it carries temperature records.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Data class equality and hashing cover all four fields, including the records list.
 */
data class UploadTemperatureBatchReq(
    @SerializedName("clientBatchId")    val clientBatchId: String,
    @SerializedName("serverDeviceId")   val serverDeviceId: String,
    @SerializedName("clientCreatedAt")  val clientCreatedAt: Long,
    @SerializedName("records")          val records: List<TemperatureRecordDto>
)
