/*
 * Pairs a record count with a hash; data-class equality compares both fields.
 */
package com.oblafen.ring.ui.health

internal data class HealthSummaryRecordsSignature(
    val count: Int,
    val hash: Long
)
