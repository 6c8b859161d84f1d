/*
 * Data class equality compares timestamp, mode, source and every valueKey element.
 */
package com.oblafen.ring.data.repository

internal data class RealtimeHistoryDedupSample(
    val timestamp: Long,
    val measureMode: Int,
    val source: String,
    val valueKey: List<Long>
)
