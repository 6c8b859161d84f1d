/*
 * Asks the current BLE client to request the sport realtime report, and maps both a missing client
 * and a null reply to RingResult.Disconnected.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.command.RingResult

internal suspend fun RingApp.requestRealtimeReport(): RingResult<Boolean> {
    val client = _bleClient ?: return RingResult.Disconnected
    return client.requestSportRealtimeReport() ?: RingResult.Disconnected
}
