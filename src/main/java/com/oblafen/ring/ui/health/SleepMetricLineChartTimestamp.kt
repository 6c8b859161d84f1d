/*
 * Reads a SleepMetricPoint's timestamp, used as the line chart's nearest-point key.
 */
package com.oblafen.ring.ui.health

internal object SleepMetricLineChartTimestamp : (SleepMetricPoint) -> Long {
    override fun invoke(point: SleepMetricPoint): Long = point.timestamp
}
