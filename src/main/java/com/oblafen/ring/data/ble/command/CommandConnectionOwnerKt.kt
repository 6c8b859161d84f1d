/*
 * Runs execute only when both owners are present and match; otherwise it returns
 * RingResult.Disconnected without calling it.
 */
@file:JvmName("CommandConnectionOwnerKt")

package com.oblafen.ring.data.ble.command

suspend fun <T> executeForConnectionOwner(
    expected: CommandConnectionOwner?,
    current: CommandConnectionOwner?,
    execute: suspend () -> RingResult<T>
): RingResult<T> {
    // User ids must be equal, so two null user ids also match; device ids ignore case, so AA:BB
    // matches aa:bb.
    val connected = expected != null && current != null &&
        expected.userId == current.userId &&
        expected.deviceId.equals(current.deviceId, ignoreCase = true)
    return if (connected) execute() else RingResult.Disconnected
}
