/*
 * Integer states for a cloud outbox row, kept in its state column.
 */
package com.oblafen.ring.data.local.entity

/** local 观测面 outbox 状态。 */
object CloudOutboxState {
    const val PENDING = 0
    const val UPLOADING = 1
    const val ACKED = 2
    const val FAILED_RETRYABLE = 3
    const val FAILED_PERMANENT = 4
}
