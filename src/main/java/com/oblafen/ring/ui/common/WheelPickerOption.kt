/*
 * Pairs an integer value with the label a wheel picker shows for it.
 */
package com.oblafen.ring.ui.common

data class WheelPickerOption(
    val value: Int,
    val label: String,
)
