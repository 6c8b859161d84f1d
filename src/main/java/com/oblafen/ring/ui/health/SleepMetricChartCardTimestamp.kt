/*
 * Reads a SleepMetricPoint's timestamp, for use as a time key selector.
 */
package com.oblafen.ring.ui.health

internal object SleepMetricChartCardTimestamp : (SleepMetricPoint) -> Long {
    override fun invoke(point: SleepMetricPoint): Long = point.timestamp
}
