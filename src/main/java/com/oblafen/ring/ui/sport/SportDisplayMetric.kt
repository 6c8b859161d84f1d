/*
 * Holds one labelled metric value with a unit that must always be given.
 */
package com.oblafen.ring.ui.sport

internal data class SportDisplayMetric(
    val label: String,
    val value: String,
    val unit: String,
)
