/*
 * Holds one batch of blood oxygen records with the batch and device identifiers. The keys come
 * from the annotations, so renaming a property leaves the JSON unchanged.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadBloodOxygenBatchReq(
    @SerializedName("clientBatchId")
    val clientBatchId: String,
    @SerializedName("serverDeviceId")
    val serverDeviceId: String,
    @SerializedName("clientCreatedAt")
    val clientCreatedAt: Long,
    @SerializedName("records")
    val records: List<BloodOxygenRecordDto>
)
