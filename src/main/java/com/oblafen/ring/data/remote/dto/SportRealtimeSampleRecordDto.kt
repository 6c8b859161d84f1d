/*
 * Holds one time bucket of sport samples for the JSON exchanged with the remote side, linked to a
 * session through sessionClientRecordId. Each property is mapped by Gson to the JSON key in its
 * annotation, and every key matches its property name. The bucket carries its start and end times,
 * a sample count, step, calorie and distance deltas, and optional heart-rate, raw start and end,
 * and vital-sign values.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only the nullable properties have defaults, all null, so a Kotlin caller must pass the ten
 * non-null values and may omit the rest. Of the averages, only tempAvg is a Double; every other
 * number is a Long.
 */
data class SportRealtimeSampleRecordDto(
    @SerializedName("clientRecordId") val clientRecordId: String,
    @SerializedName("sessionClientRecordId") val sessionClientRecordId: String,
    @SerializedName("sportType") val sportType: String,
    @SerializedName("sdkSportType") val sdkSportType: Long,
    @SerializedName("bucketStartTime") val bucketStartTime: Long,
    @SerializedName("bucketEndTime") val bucketEndTime: Long,
    @SerializedName("sampleCount") val sampleCount: Long,
    @SerializedName("heartRateAvg") val heartRateAvg: Long? = null,
    @SerializedName("heartRateMin") val heartRateMin: Long? = null,
    @SerializedName("heartRateMax") val heartRateMax: Long? = null,
    @SerializedName("stepDelta") val stepDelta: Long,
    @SerializedName("calorieDelta") val calorieDelta: Long,
    @SerializedName("distanceDelta") val distanceDelta: Long,
    @SerializedName("rawStepStart") val rawStepStart: Long? = null,
    @SerializedName("rawStepEnd") val rawStepEnd: Long? = null,
    @SerializedName("rawCalorieStart") val rawCalorieStart: Long? = null,
    @SerializedName("rawCalorieEnd") val rawCalorieEnd: Long? = null,
    @SerializedName("rawDistanceStart") val rawDistanceStart: Long? = null,
    @SerializedName("rawDistanceEnd") val rawDistanceEnd: Long? = null,
    @SerializedName("recordTimeStart") val recordTimeStart: Long? = null,
    @SerializedName("recordTimeEnd") val recordTimeEnd: Long? = null,
    @SerializedName("bloodOxygenAvg") val bloodOxygenAvg: Long? = null,
    @SerializedName("sbpAvg") val sbpAvg: Long? = null,
    @SerializedName("dbpAvg") val dbpAvg: Long? = null,
    @SerializedName("respirationRateAvg") val respirationRateAvg: Long? = null,
    @SerializedName("tempAvg") val tempAvg: Double? = null,
    @SerializedName("ppiAvg") val ppiAvg: Long? = null,
    @SerializedName("vo2maxAvg") val vo2maxAvg: Long? = null,
    @SerializedName("clientCreatedAt") val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long? = null
)
