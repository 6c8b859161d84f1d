/*
 * Display data for one sport metric; the target is optional.
 */
package com.oblafen.ring.ui.sport

data class SportMetricCard(
    val title: String,
    val unit: String,
    val currentValue: String,
    val targetValue: Int? = null
)
