/*
 * Carries one pressure measurement as a JSON object mapped by Gson, with each property bound to a
 * key of the same name through @SerializedName.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Every measurement value, recordedAt, clientRecordId and source are required; only sdkRecordId,
 * clientCreatedAt and clientUpdatedAt are nullable and default to null, so Kotlin callers may
 * leave them out.
 */
data class PressureRecordDto(
    @SerializedName("clientRecordId")
    val clientRecordId: String,

    @SerializedName("sdkRecordId")
    val sdkRecordId: String? = null,

    @SerializedName("recordedAt")
    val recordedAt: Long,

    @SerializedName("pressureValue")
    val pressureValue: Double,

    @SerializedName("loadIndex")
    val loadIndex: Double,

    @SerializedName("hrvValue")
    val hrvValue: Double,

    @SerializedName("bodyIndex")
    val bodyIndex: Double,

    @SerializedName("sympatheticIndex")
    val sympatheticIndex: Double,

    @SerializedName("sdnn")
    val sdnn: Long,

    @SerializedName("maximalOxygenIntake")
    val maximalOxygenIntake: Long,

    @SerializedName("measureMode")
    val measureMode: Long,

    @SerializedName("source")
    val source: String,

    @SerializedName("clientCreatedAt")
    val clientCreatedAt: Long? = null,

    @SerializedName("clientUpdatedAt")
    val clientUpdatedAt: Long? = null
)
