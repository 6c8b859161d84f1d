/*
 * Reports whether Bluetooth is enabled, or null when the app instance or supervisor is
 * unavailable.
 */
package com.oblafen.ring.ui.profile

import com.oblafen.ring.RingApp

internal object ReconnectAction : Function0<Boolean?> {
    override fun invoke(): Boolean? =
        RingApp.getInstance()?.bleConnectionSupervisorOrNull()?.isBluetoothEnabled()
}
