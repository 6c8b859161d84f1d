/*
 * Request body that uploads daily health analysis records as one batch, tagged with a client batch
 * ID, server device ID and client creation time.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadDailyHealthAnalysisBatchReq(
    @SerializedName("clientBatchId") val clientBatchId: String,
    @SerializedName("serverDeviceId") val serverDeviceId: String,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long,
    @SerializedName("records") val records: List<DailyHealthAnalysisRecordDto>,
)
