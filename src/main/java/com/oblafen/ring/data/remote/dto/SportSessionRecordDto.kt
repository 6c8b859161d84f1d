/*
 * Carries one sport session as a flat JSON object for the remote API. Gson maps each field through
 * its @SerializedName key, so renaming a Kotlin property does not change the name sent or read.
 * Timing comes as startTime, an optional endTime and durationSeconds. The step, distance and
 * calorie totals are required longs, while the heart-rate figures and the start and stop command
 * outcomes are optional.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Fields with a null default may be left out when the record is built in Kotlin; every other field
 * must be passed.
 */
data class SportSessionRecordDto(
    @SerializedName("clientRecordId")
    val clientRecordId: String,
    @SerializedName("sportType")
    val sportType: String,
    @SerializedName("sdkSportType")
    val sdkSportType: Long,
    @SerializedName("startTime")
    val startTime: Long,
    @SerializedName("endTime")
    val endTime: Long? = null,
    @SerializedName("durationSeconds")
    val durationSeconds: Long,
    @SerializedName("steps")
    val steps: Long,
    @SerializedName("distanceMeters")
    val distanceMeters: Long,
    @SerializedName("caloriesKcal")
    val caloriesKcal: Long,
    @SerializedName("avgHeartRate")
    val avgHeartRate: Long? = null,
    @SerializedName("minHeartRate")
    val minHeartRate: Long? = null,
    @SerializedName("maxHeartRate")
    val maxHeartRate: Long? = null,
    @SerializedName("dataSource")
    val dataSource: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("startCommandResult")
    val startCommandResult: String? = null,
    @SerializedName("stopCommandResult")
    val stopCommandResult: String? = null,
    @SerializedName("startErrorMessage")
    val startErrorMessage: String? = null,
    @SerializedName("stopErrorMessage")
    val stopErrorMessage: String? = null,
    @SerializedName("clientCreatedAt")
    val clientCreatedAt: Long? = null,
    @SerializedName("clientUpdatedAt")
    val clientUpdatedAt: Long? = null,
)
