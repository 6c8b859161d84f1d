/*
 * Three constants ordered DAY, WEEK, MONTH, in declaration order.
 */
package com.oblafen.ring.ui.health

internal enum class TemperatureDetailTab { DAY, WEEK, MONTH }
