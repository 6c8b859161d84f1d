/*
 * Describes one in-flight ring operation with its start time and an optional deadline.
 */
package com.oblafen.ring.data.ble.command

data class ActiveRingOperation(
    val type: RingOperationType,
    val commandId: String,
    val startedAt: Long,
    val timeoutAt: Long? = null
) {
    fun isTimedOut(currentTime: Long = System.currentTimeMillis()): Boolean {
        // A null deadline never expires, and reaching the deadline exactly counts as timed out.
        return timeoutAt?.let { currentTime >= it } ?: false
    }

    fun isMeasurement(): Boolean = type.isMeasurement
}
