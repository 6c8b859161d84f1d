/*
 * Carries the outcome of a mock data run: the target and sleep date keys, per-metric record
 * counts, the measurement settings, and which AI metrics were updated or skipped.
 */
package com.oblafen.ring.ui.profile.debug

data class DebugHealthMockDataResult(
    val targetDateKey: String,
    val sleepDateKey: String,
    val sleepSessionCount: Int,
    val heartRateCount: Int,
    val bloodOxygenCount: Int,
    val bloodPressureCount: Int,
    val temperatureCount: Int,
    val bloodSugarCount: Int,
    val hrvCount: Int,
    val pressureCount: Int,
    val activityRecordCount: Int,
    val measureIntervalMinutes: Int,
    val autoMeasureEnabled: Boolean,
    val aiUpdatedMetrics: List<String>,
    val aiSkippedMetrics: Map<String, String>
)
