/*
 * Outcome of one sync attempt, with optional error, skip flag and device timestamp.
 */
package com.oblafen.ring.data.ble.sync

data class SyncResult(
    val success: Boolean,
    val recordCount: Int,
    val error: String? = null,
    val skipped: Boolean = false,
    val deviceRecordAt: Long? = null,
)
