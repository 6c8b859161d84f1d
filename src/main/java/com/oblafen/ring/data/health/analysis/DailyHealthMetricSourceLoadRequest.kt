/*
 * Carries the user, device, report and sleep dates, plus the time bounds a source load uses.
 */
package com.oblafen.ring.data.health.analysis

/**
 * Passed to DailyHealthMetricSourceLoader.load, with sleep and sport ranges bounded separately
 * from the report day.
 */
internal data class DailyHealthMetricSourceLoadRequest(
    val userId: Long,
    val deviceId: String,
    val reportDate: String,
    val sleepDate: String,
    val dayStart: Long,
    val dayEnd: Long,
    val sleepDayStart: Long,
    val sleepDayEnd: Long,
    val sportFrom: Long,
    val sportTo: Long,
)
