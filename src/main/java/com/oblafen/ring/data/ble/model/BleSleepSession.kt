/*
 * Describes one sleep period with its time bounds, minutes per sleep stage and an optional list of
 * stage entries.
 */
package com.oblafen.ring.data.ble.model

data class BleSleepSession(
    val startTime: Long,
    val endTime: Long,
    val totalMinutes: Int,
    val deepMinutes: Int,
    val lightMinutes: Int,
    val remMinutes: Int = 0,
    val awakeMinutes: Int = 0,
    val source: String = "device_history",
    val stages: List<BleSleepStage> = emptyList()
)
