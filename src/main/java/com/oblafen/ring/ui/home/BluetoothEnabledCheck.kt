/*
 * Returns whether Bluetooth is on, or null when the app or supervisor is absent.
 */
package com.oblafen.ring.ui.home

import com.oblafen.ring.RingApp

internal object BluetoothEnabledCheck : () -> Boolean? {
    override fun invoke(): Boolean? = RingApp.instance?.bleConnectionSupervisorOrNull()?.isBluetoothEnabled()
}
