/*
 * Holds one detail row: a sort time, title, integer value and subtitle.
 */
package com.oblafen.ring.ui.health

internal data class BloodOxygenDetailItem(
    val sortTime: Long,
    val title: String,
    val value: Int,
    val sub: String
)
