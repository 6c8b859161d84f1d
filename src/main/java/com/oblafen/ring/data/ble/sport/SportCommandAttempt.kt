/*
 * Identifies one try at a sport command by session, device, generation and attempt.
 */
package com.oblafen.ring.data.ble.sport

data class SportCommandAttempt(
    val sessionId: String,
    val deviceId: String,
    val commandGeneration: Long,
    val attemptId: String,
)
