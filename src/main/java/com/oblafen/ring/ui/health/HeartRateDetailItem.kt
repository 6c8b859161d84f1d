/*
 * One detail row: a title, an integer value, sub text and a Long sortTime.
 */
package com.oblafen.ring.ui.health

internal data class HeartRateDetailItem(
    val sortTime: Long,
    val title: String,
    val value: Int,
    val sub: String
)
