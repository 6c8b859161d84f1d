/*
 * Holds one ECG record for JSON exchange with the remote side through Gson, with each
 * @SerializedName key matching the Kotlin property name exactly, so renaming a property leaves its
 * JSON key unchanged.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Seven properties have no default and must be given when the record is built in Kotlin: the
 * record id, the start time, the duration, both sample counts, the source and the measure mode.
 * Every other property is nullable and defaults to null, so a record built in code can leave out
 * its stop time, vitals, diagnosis fields and client timestamps.
 */
data class EcgRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("startedAt") val startedAt: Long,
    @SerializedName("stoppedAt") val stoppedAt: Long? = null,
    @SerializedName("durationSeconds") val durationSeconds: Long,
    @SerializedName("heartRate") val heartRate: Long? = null,
    @SerializedName("systolic") val systolic: Long? = null,
    @SerializedName("diastolic") val diastolic: Long? = null,
    @SerializedName("hrv") val hrv: Long? = null,
    @SerializedName("aiHeartRate") val aiHeartRate: Long? = null,
    @SerializedName("aiHrv") val aiHrv: Long? = null,
    @SerializedName("diagnoseType") val diagnoseType: Long? = null,
    @SerializedName("isAfib") val isAfib: Boolean? = null,
    @SerializedName("diagnosisTitle") val diagnosisTitle: String? = null,
    @SerializedName("diagnosisDetail") val diagnosisDetail: String? = null,
    @SerializedName("heavyLoad") val heavyLoad: Double? = null,
    @SerializedName("pressureIndex") val pressureIndex: Double? = null,
    @SerializedName("hrvNorm") val hrvNorm: Double? = null,
    @SerializedName("bodyIndex") val bodyIndex: Double? = null,
    @SerializedName("sympatheticParasympathetic") val sympatheticParasympathetic: Double? = null,
    @SerializedName("respiratoryRate") val respiratoryRate: Long? = null,
    @SerializedName("healthNormFlag") val healthNormFlag: Long? = null,
    @SerializedName("filteredSampleCount") val filteredSampleCount: Long,
    @SerializedName("displaySampleCount") val displaySampleCount: Long,
    @SerializedName("source") val source: String,
    @SerializedName("measureMode") val measureMode: Long,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null
)
