/*
 * Immutable row data pairing a title and subtitle with one float value.
 */
package com.oblafen.ring.ui.health

internal data class TemperatureListItem(val title: String, val value: Float, val sub: String)
