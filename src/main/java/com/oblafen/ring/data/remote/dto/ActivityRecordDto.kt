/*
 * Describes one activity record exchanged with the remote API as JSON through Gson, with each key
 * fixed by @SerializedName.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Optional fields left null are dropped from Gson's output unless the Gson instance is set to
 * serialize nulls.
 */
data class ActivityRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("sdkRecordId") val sdkRecordId: String? = null,
    @SerializedName("startTime") val startTime: Long,
    @SerializedName("endTime") val endTime: Long,
    @SerializedName("steps") val steps: Long,
    @SerializedName("distanceMeters") val distanceMeters: Long,
    @SerializedName("caloriesKcal") val caloriesKcal: Long,
    @SerializedName("source") val source: String,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null
)
