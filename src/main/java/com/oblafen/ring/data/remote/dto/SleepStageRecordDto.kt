/*
 * Holds one sleep stage, serialized by Gson under its annotated keys and carried in a
 * SleepRecordDto's stages list.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class SleepStageRecordDto(
    @SerializedName("clientStageId") val clientStageId: String,
    @SerializedName("stageType") val stageType: Long,
    @SerializedName("startTime") val startTime: Long,
    @SerializedName("endTime") val endTime: Long,
    @SerializedName("durationMinutes") val durationMinutes: Long
)
