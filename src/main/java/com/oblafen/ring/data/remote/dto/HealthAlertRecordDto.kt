/*
 * Mirrors one health alert record as JSON for Gson, keyed by the names in each @SerializedName
 * annotation.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The null defaults apply only when Kotlin code builds a record, which lets callers omit
 * lastNotifyTime and both client timestamps.
 */
data class HealthAlertRecordDto(
    @SerializedName("clientRecordId")
    val clientRecordId: String,
    @SerializedName("ruleKey")
    val ruleKey: String,
    @SerializedName("metricType")
    val metricType: String,
    @SerializedName("lastNotifyTime")
    val lastNotifyTime: Long? = null,
    @SerializedName("notifyCount")
    val notifyCount: Long,
    @SerializedName("status")
    val status: String,
    @SerializedName("clientCreatedAt")
    val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt")
    val clientUpdatedAt: Long? = null
)
