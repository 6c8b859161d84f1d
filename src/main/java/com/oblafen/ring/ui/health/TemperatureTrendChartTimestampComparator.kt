/*
 * Orders temperature chart points by ascending timestamp, using compareValues on the timestamps.
 */
package com.oblafen.ring.ui.health

internal class TemperatureTrendChartTimestampComparator : Comparator<TemperatureChartPoint> {
    override fun compare(a: TemperatureChartPoint, b: TemperatureChartPoint): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
