/*
 * Reduces a raw BLE connection state and two sync flags to one home device status.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.ble.BleConnectionStatus

internal class HomeDeviceStatusMapper {
    suspend operator fun invoke(
        connectionState: Int,
        isDataSyncing: Boolean,
        hasCompletedSync: Boolean
    ): HomeDeviceStatus {
                // Order matters here. When connected, syncing wins over synced, so connected with
                // both flags true gives Syncing. The sync flags count only while connected, so a
                // connecting state with syncing true still gives Connecting.
                return when {
                    BleConnectionStatus.isConnected(connectionState) && isDataSyncing -> HomeDeviceStatus.Syncing
                    BleConnectionStatus.isConnected(connectionState) && hasCompletedSync -> HomeDeviceStatus.Synced
                    BleConnectionStatus.isConnected(connectionState) -> HomeDeviceStatus.Connected
                    BleConnectionStatus.isConnecting(connectionState) -> HomeDeviceStatus.Connecting
                    else -> HomeDeviceStatus.Disconnected
                }
    }
}
