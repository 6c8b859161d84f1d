/*
 * Exposes RingApp.getOrCreateBleClient as a no-argument function returning the ring BLE client.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.contract.RingBleClient

internal class BleClientProvider(
    private val app: RingApp,
) : () -> RingBleClient {
    override fun invoke(): RingBleClient = app.getOrCreateBleClient()
}
