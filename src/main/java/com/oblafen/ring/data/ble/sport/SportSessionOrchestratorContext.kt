/*
 * Carries the user, device and link state that a pass acts on.
 */
package com.oblafen.ring.data.ble.sport

data class SportSessionOrchestratorContext(
    val userId: Long,
    val deviceId: String,
    val bleConnected: Boolean,
)
