/*
 * Pairs a Long timestamp with an integer value for one sleep metric sample.
 */
package com.oblafen.ring.ui.health

internal data class SleepMetricPoint(val timestamp: Long, val value: Int)
