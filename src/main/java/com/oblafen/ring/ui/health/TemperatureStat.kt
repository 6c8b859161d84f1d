/*
 * Groups nullable max, average and min values with optional max and min times.
 */
package com.oblafen.ring.ui.health

internal data class TemperatureStat(val max: Float?, val avg: Float?, val min: Float?, val maxTime: String?, val minTime: String?)
