/*
 * Names a command by its type and attempt; equality compares both fields.
 */
package com.oblafen.ring.data.ble.sport

data class SportCommandEnvelope(
    val commandType: SportDeviceCommandType,
    val attempt: SportCommandAttempt,
)
