/*
 * Holds the capability state of each daily-score metric, with UNKNOWN as the default. state() maps
 * a DailyHealthScoreMetric to the matching field.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.ble.model.CapabilityState

data class DailyHealthAnalysisCapabilities(
    val sleep: CapabilityState = CapabilityState.UNKNOWN,
    val activity: CapabilityState = CapabilityState.UNKNOWN,
    val heartRate: CapabilityState = CapabilityState.UNKNOWN,
    val bloodOxygen: CapabilityState = CapabilityState.UNKNOWN,
    val temperature: CapabilityState = CapabilityState.UNKNOWN,
) {
    fun state(metric: DailyHealthScoreMetric): CapabilityState =
        when (metric) {
            DailyHealthScoreMetric.SLEEP -> sleep
            DailyHealthScoreMetric.ACTIVITY -> activity
            DailyHealthScoreMetric.HEART_RATE -> heartRate
            DailyHealthScoreMetric.BLOOD_OXYGEN -> bloodOxygen
            DailyHealthScoreMetric.TEMPERATURE -> temperature
            // PRESSURE has no backing field, so it always reports UNKNOWN, whatever the other
            // states are.
            DailyHealthScoreMetric.PRESSURE -> CapabilityState.UNKNOWN
        }
}
