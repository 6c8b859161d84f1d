/*
 * Picks the completed days to analyze and maps device capability states onto the analysis
 * capability fields.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun recentCompletedAnalysisDates(
    nowMillis: Long,
    zoneId: ZoneId,
    days: Int,
): List<LocalDate> {
    // Zero or negative days throw IllegalArgumentException.
    require(days > 0) { "days must be positive" }
    val lastDate = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate()
    // Today is excluded. With days 3, this yields today minus 3, minus 2 and minus 1, oldest
    // first.
    return (days downTo 1).map { offset -> lastDate.minusDays(offset.toLong()) }
}

/**
 * Absent functions become UNKNOWN, and the STEPS state feeds the activity field.
 */
internal fun Map<CapabilityFunction, CapabilityState>.toAnalysisCapabilities(): DailyHealthAnalysisCapabilities =
    DailyHealthAnalysisCapabilities(
        sleep = this[CapabilityFunction.SLEEP] ?: CapabilityState.UNKNOWN,
        activity = this[CapabilityFunction.STEPS] ?: CapabilityState.UNKNOWN,
        heartRate = this[CapabilityFunction.HEART_RATE] ?: CapabilityState.UNKNOWN,
        bloodOxygen = this[CapabilityFunction.BLOOD_OXYGEN] ?: CapabilityState.UNKNOWN,
        temperature = this[CapabilityFunction.TEMPERATURE] ?: CapabilityState.UNKNOWN,
    )
