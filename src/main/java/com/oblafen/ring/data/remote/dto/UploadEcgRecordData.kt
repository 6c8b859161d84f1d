/*
 * Holds the record ID and AI status for an uploaded ECG record.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * serverAiReportId is nullable and defaults to null in the constructor.
 */
data class UploadEcgRecordData(
    @SerializedName("serverRecordId") val serverRecordId: String,
    @SerializedName("serverAiReportId") val serverAiReportId: String? = null,
    @SerializedName("aiStatus") val aiStatus: String,
)
