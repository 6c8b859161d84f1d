package com.oblafen.ring.ui.sport

/**
 * Sport record group by date.
 */
data class SportRecordGroup(
    val dateLabel: String,
    val records: List<SportRecord>
)
