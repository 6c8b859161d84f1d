/*
 * Holds one sleep stage as a numeric type with start and end times.
 */
package com.oblafen.ring.data.ble.model

data class BleSleepStage(
    val stageType: Int,
    val startTime: Long,
    val endTime: Long
)
