/*
 * Holds one labelled detail value; the unit defaults to empty when omitted.
 */
package com.oblafen.ring.ui.sport

internal data class SportDetailMetric(
    val label: String,
    val value: String,
    val unit: String = "",
)
