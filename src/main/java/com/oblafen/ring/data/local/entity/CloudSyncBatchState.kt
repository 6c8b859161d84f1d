/*
 * Integer states of a cloud sync batch, matching the outbox state values.
 */
package com.oblafen.ring.data.local.entity

/** 云同步批次状态。 */
object CloudSyncBatchState {
    const val PENDING = 0
    const val UPLOADING = 1
    const val ACKED = 2
    const val FAILED_RETRYABLE = 3
    const val FAILED_PERMANENT = 4
}
