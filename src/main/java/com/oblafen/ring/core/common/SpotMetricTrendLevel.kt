/*
 * Severity levels that the trend analyzer pairs with a trend type.
 */
package com.oblafen.ring.core.common

enum class SpotMetricTrendLevel {
    INSUFFICIENT,
    STABLE,
    ATTENTION,
}
