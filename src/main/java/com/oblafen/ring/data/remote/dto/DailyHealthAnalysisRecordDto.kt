/*
 * Carries one day's analysis result for a single health metric, with the score held as a number
 * and the full result kept as a JSON string.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class DailyHealthAnalysisRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("metricType") val metricType: String,
    @SerializedName("analysisDate") val analysisDate: String,
    @SerializedName("score") val score: Long,
    @SerializedName("status") val status: String,
    @SerializedName("resultJson") val resultJson: String,
    @SerializedName("resultKeyJson") val resultKeyJson: String? = null,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null
)
