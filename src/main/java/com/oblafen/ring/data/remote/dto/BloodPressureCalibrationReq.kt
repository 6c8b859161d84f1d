/*
 * Request body for a blood pressure calibration, which Gson serializes under the annotated keys.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * sbp and dbp are Longs; only source may be left null.
 */
data class BloodPressureCalibrationReq(
    @SerializedName("sbp") val sbp: Long,
    @SerializedName("dbp") val dbp: Long,
    @SerializedName("source") val source: String? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long,
)
