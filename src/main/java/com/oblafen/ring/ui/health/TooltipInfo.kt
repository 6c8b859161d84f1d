/*
 * Holds a tooltip's screen position and the preformatted text fields it shows.
 */
package com.oblafen.ring.ui.health

internal data class TooltipInfo(val x: Float, val y: Float, val title: String, val timeRange: String, val duration: String, val heartRate: String, val bloodOxygen: String, val hrv: String)
