/*
 * One uric acid reading as sent inside an upload batch, identified by a client-side id.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The three nullable fields default to null, so callers may leave them out when building a record;
 * all other fields are required.
 */
data class UricAcidRecordDto(
    @SerializedName("clientRecordId")   val clientRecordId: String,
    @SerializedName("sdkRecordId")      val sdkRecordId: String? = null,
    @SerializedName("recordedAt")       val recordedAt: Long,
    @SerializedName("uricAcidUmol")     val uricAcidUmol: Double,
    @SerializedName("measureMode")      val measureMode: Long,
    @SerializedName("source")           val source: String,
    @SerializedName("clientCreatedAt")  val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt")  val clientUpdatedAt: Long? = null
)
