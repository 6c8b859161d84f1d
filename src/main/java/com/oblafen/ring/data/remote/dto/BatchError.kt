/*
 * Describes one record's failure inside a batch acknowledgement, including whether the server
 * marks it retryable.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class BatchError(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("code") val code: String,
    @SerializedName("message") val message: String,
    @SerializedName("retryable") val retryable: Boolean
)
