/*
 * Holds one batch of HRV records with its client batch ID, server device ID and client-side
 * creation timestamp, each mapped to a Gson JSON key; all four are required.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadHrvBatchReq(
    // 客户端批次 ID
    @SerializedName("clientBatchId")
    val clientBatchId: String,

    // 设备逻辑 ID
    @SerializedName("serverDeviceId")
    val serverDeviceId: String,

    // 客户端批次组装时间戳
    @SerializedName("clientCreatedAt")
    val clientCreatedAt: Long,

    // HRV 记录数组
    @SerializedName("records")
    val records: List<HrvRecordDto>
)
