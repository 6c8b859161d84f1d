/*
 * Synchronized FIFO of wake reasons in which a repeated reason collapses while a copy is still
 * queued.
 */
package com.oblafen.ring.data.ble.sport

import kotlin.collections.ArrayDeque

internal class SportSessionWakeMailbox {
    private val reasons = ArrayDeque<SportSessionWakeReason>()

    @Synchronized
    fun offer(reason: SportSessionWakeReason) {
        // Link changes are always queued, so each connect bumps the generation. Two
        // DATABASE_CHANGED in a row queue only one.
        if (reason == SportSessionWakeReason.BLE_CONNECTED ||
            reason == SportSessionWakeReason.BLE_DISCONNECTED ||
            reason !in reasons
        ) {
            reasons.addLast(reason)
        }
    }

    @Synchronized
    fun poll(): SportSessionWakeReason? = reasons.removeFirstOrNull()
}
