/*
 * Callable that returns the app's current BLE client on each call, or null when none is set.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.contract.RingBleClient

internal class BleClientGetter(
    private val ringApp: RingApp,
) : () -> RingBleClient? {
    override fun invoke(): RingBleClient? {
        return ringApp._bleClient
    }
}
