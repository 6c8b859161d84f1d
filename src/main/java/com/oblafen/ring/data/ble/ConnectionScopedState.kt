/*
 * Clears connection-bound state whenever the connected device id changes, ignoring letter case.
 */
package com.oblafen.ring.data.ble

import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.sport.connectedDeviceId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun observeConnectionScopedState(
    connectionState: Flow<BleConnectionState>,
    clear: () -> Unit,
) {
    connectionState
        .map { state -> state.connectedDeviceId()?.lowercase() }
        .distinctUntilChanged()
        .collect { clear() }
}
