/*
 * When a network becomes available, tries to start cloud auto-upload, tagged "network_available".
 */
package com.oblafen.ring

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.launch

class CloudNetworkWakeCallback(
    private val app: RingApp
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // Launched on the app scope's IO dispatcher so the callback returns without waiting.
        app.appScope.launch(app.dispatcherProvider.io) {
            app.startCloudAutoUploadIfReady("network_available")
        }
    }
}
