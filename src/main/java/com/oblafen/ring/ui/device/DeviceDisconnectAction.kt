/*
 * Handles a user disconnect. It tells the supervisor, if any, before asking the controller to
 * disconnect, and it only logs the result.
 */
package com.oblafen.ring.ui.device

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.contract.RingBleClient

internal suspend fun deviceDisconnectAction(
    app: RingApp,
    bleClient: RingBleClient
) {
    com.oblafen.ring.core.logging.AppLogger.d("DeviceScan", "onDisconnect")
    val supervisor = app.bleConnectionSupervisorOrNull()
    supervisor?.onUserDisconnect()
    val result = bleClient.connectionController.disconnect()
    com.oblafen.ring.core.logging.AppLogger.d("DeviceScan", "disconnect result: $result")
}
