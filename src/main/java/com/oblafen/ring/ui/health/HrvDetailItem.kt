package com.oblafen.ring.ui.health

/**
 * One detail row holding a title, integer value, sub text and a Long sortTime.
 */
internal data class HrvDetailItem(
    val sortTime: Long,
    val title: String,
    val value: Int,
    val sub: String
)
