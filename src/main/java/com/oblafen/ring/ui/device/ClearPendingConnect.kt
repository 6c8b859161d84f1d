/*
 * Clears the pending connection device id by setting the shared state to null.
 */
package com.oblafen.ring.ui.device

import androidx.compose.runtime.MutableState

internal suspend fun clearPendingConnect(pendingConnectDeviceId: MutableState<String?>) {
    pendingConnectDeviceId.value = null
}
