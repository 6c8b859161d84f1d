package com.oblafen.ring

import com.oblafen.ring.data.ble.contract.RingBleClient

internal class BleClientProvider(
    private val ringApp: RingApp,
) : () -> RingBleClient? {
    /**
     * Looked up on every call, so callers get the current client or null.
     */
    override fun invoke(): RingBleClient? {
        return ringApp.bleClient
    }
}
