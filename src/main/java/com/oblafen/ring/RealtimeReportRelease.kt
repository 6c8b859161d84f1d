/*
 * Asks the current BLE client to release the sport realtime report, and maps both a missing client
 * and a null reply to RingResult.Disconnected.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.command.RingResult

internal suspend fun RingApp.releaseRealtimeReport(): RingResult<Boolean> {
    val client = _bleClient ?: return RingResult.Disconnected
    return client.releaseSportRealtimeReport() ?: RingResult.Disconnected
}
