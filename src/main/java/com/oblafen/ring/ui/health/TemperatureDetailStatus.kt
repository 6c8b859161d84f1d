/*
 * Three constants ordered LOW, NORMAL, HIGH, in declaration order.
 */
package com.oblafen.ring.ui.health

internal enum class TemperatureDetailStatus { LOW, NORMAL, HIGH }
