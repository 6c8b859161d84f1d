package com.oblafen.ring.ui.sport

/**
 * Unlike SportDisplayMetric, unit may be omitted here.
 */
private data class SportDetailMetric(
    val label: String,
    val value: String,
    val unit: String = "",
)
