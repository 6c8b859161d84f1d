/*
 * Logs each device id it receives at debug level under the MainViewModel tag.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger

internal class DeviceIdLogger {
    suspend operator fun invoke(deviceId: String) {
                AppLogger.d("MainViewModel", "deviceId emit: $deviceId")
    }
}
