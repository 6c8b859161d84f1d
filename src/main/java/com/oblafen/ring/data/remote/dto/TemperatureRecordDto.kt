/*
 * Carries one temperature reading as a JSON object for the remote API, with Gson keys fixed by
 * @SerializedName.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only sdkRecordId and the two client timestamps may be omitted when building this in Kotlin;
 * temperature is the only Double field.
 */
data class TemperatureRecordDto(
    @SerializedName("clientRecordId")
    val clientRecordId: String,
    @SerializedName("sdkRecordId")
    val sdkRecordId: String? = null,
    @SerializedName("recordedAt")
    val recordedAt: Long,
    @SerializedName("temperature")
    val temperature: Double,
    @SerializedName("measureMode")
    val measureMode: Long,
    @SerializedName("source")
    val source: String,
    @SerializedName("clientCreatedAt")
    val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt")
    val clientUpdatedAt: Long? = null,
)
