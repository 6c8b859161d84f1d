/*
 * Holds an integer min and max range plus the integer values used as axis labels.
 */
package com.oblafen.ring.ui.health

internal data class SleepMetricAxis(val min: Int, val max: Int, val labels: List<Int>)
