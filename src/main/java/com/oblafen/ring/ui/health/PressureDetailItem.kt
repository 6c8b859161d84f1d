/*
 * One detail row, with a title, a value, a sort time and a sub line.
 */
package com.oblafen.ring.ui.health

internal data class PressureDetailItem(
    val sortTime: Long,
    val title: String,
    val value: Float,
    val sub: PressureDetailSub,
)
