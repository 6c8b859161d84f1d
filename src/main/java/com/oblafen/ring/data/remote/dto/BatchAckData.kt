/*
 * Holds the server's acknowledgement of an uploaded batch, which Gson reads from the JSON keys
 * named below.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Per-record failures arrive in errors as BatchError items, each keyed by its clientRecordId.
 */
data class BatchAckData(
    @SerializedName("batchId") val batchId: String,
    @SerializedName("status") val status: String,
    @SerializedName("totalCount") val totalCount: Long,
    @SerializedName("acceptedCount") val acceptedCount: Long,
    @SerializedName("duplicatedCount") val duplicatedCount: Long,
    @SerializedName("failedCount") val failedCount: Long,
    @SerializedName("ackedClientRecordIds") val ackedClientRecordIds: List<String>,
    @SerializedName("errors") val errors: List<BatchError>
)
