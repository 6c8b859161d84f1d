/*
 * Holds one batch of blood lipid records with the batch and device identifiers. Gson writes the
 * records list as a JSON array.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadBloodLipidBatchReq(
    @SerializedName("clientBatchId")
    val clientBatchId: String,
    @SerializedName("serverDeviceId")
    val serverDeviceId: String,
    @SerializedName("clientCreatedAt")
    val clientCreatedAt: Long,
    @SerializedName("records")
    val records: List<BloodLipidRecordDto>
)
