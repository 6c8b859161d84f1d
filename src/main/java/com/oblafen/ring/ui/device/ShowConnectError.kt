/*
 * Ends a pending connection attempt by clearing its device id, and stores the given message as the
 * connect error.
 */
package com.oblafen.ring.ui.device

import androidx.compose.runtime.MutableState

internal suspend fun showConnectError(
    message: String,
    pendingConnectDeviceId: MutableState<String?>,
    connectErrorMessage: MutableState<String?>,
) {
    pendingConnectDeviceId.value = null
    connectErrorMessage.value = message
}
