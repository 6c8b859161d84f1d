/*
 * Trend patterns; UNKNOWN is used only when readings are too few.
 */
package com.oblafen.ring.core.common

enum class SpotMetricTrendType {
    UNKNOWN,
    MOSTLY_NORMAL,
    HIGH_TENDENCY,
    LOW_TENDENCY,
    MIXED_FLUCTUATION,
}
