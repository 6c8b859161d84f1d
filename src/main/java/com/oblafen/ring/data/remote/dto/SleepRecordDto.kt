/*
 * Holds one sleep session for JSON exchange, with Gson mapping each property to its annotated key
 * and nesting the session's stages as SleepStageRecordDto items.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only sdkRecordId and the two client timestamps are nullable; they default to null when built in
 * Kotlin, so callers may omit them.
 */
data class SleepRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("sdkRecordId") val sdkRecordId: String? = null,
    @SerializedName("sleepDate") val sleepDate: String,
    @SerializedName("startTime") val startTime: Long,
    @SerializedName("endTime") val endTime: Long,
    @SerializedName("totalMinutes") val totalMinutes: Long,
    @SerializedName("deepMinutes") val deepMinutes: Long,
    @SerializedName("lightMinutes") val lightMinutes: Long,
    @SerializedName("remMinutes") val remMinutes: Long,
    @SerializedName("awakeMinutes") val awakeMinutes: Long,
    @SerializedName("source") val source: String,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null,
    @SerializedName("stages") val stages: List<SleepStageRecordDto>
)
