/*
 * Logs each binding UI state it receives at debug level, using the state's string form for the
 * details.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.DeviceBindingUiState

internal class DeviceBindingStateLogger {
    suspend operator fun invoke(state: DeviceBindingUiState) {
                AppLogger.d("MainViewModel", "deviceBindingState emit: $state")
    }
}
