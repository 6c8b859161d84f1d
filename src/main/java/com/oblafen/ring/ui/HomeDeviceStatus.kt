/*
 * Lists home device connection states; only Connected, Syncing and Synced count as online.
 */
package com.oblafen.ring.ui

enum class HomeDeviceStatus(val isOnline: Boolean) {
    Disconnected(isOnline = false),
    Connecting(isOnline = false),
    Connected(isOnline = true),
    Syncing(isOnline = true),
    Synced(isOnline = true),
}
