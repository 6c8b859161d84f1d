/*
 * Handles one press of the ECG button: either ends the running measurement or starts the
 * controller and shows the outcome as a UI message. isCommandRunning stays true for the whole call
 * and isStartingEcg only while start is pending; the finally block lowers both even if a call
 * throws or the coroutine is cancelled.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.contract.EcgMeasurementState
import com.oblafen.ring.data.ble.contract.RingEcgController

internal suspend fun startEcgMeasurement(
    ecgController: RingEcgController,
    ecgState: State<EcgMeasurementState>,
    ecgUiMessage: MutableState<EcgUiMessage?>,
    isStartingEcg: MutableState<Boolean>,
    isCommandRunning: MutableState<Boolean>,
    app: RingApp,
    startingMessage: String,
    startedMessage: String,
    measureFailedMessage: String,
    stopTimeoutMessage: String,
) {
    isCommandRunning.value = true
    try {
        // Pressing the button while a measurement runs stops it as failed
        if (ecgState.value.isMeasuring) {
            stopAsFailedWithoutResult(
                measureFailedMessage,
                ecgController,
                stopTimeoutMessage,
                ecgUiMessage,
                "manual",
            )
            // Leaves before any starting message is set; the finally block still clears both
            // flags.
            return
        }
        ecgUiMessage.value = EcgUiMessage(startingMessage, false)
        isStartingEcg.value = true
        val startResult = ecgController.start()
        isStartingEcg.value = false
        // Any result other than Success or Failure leaves the starting message showing.
        if (startResult is Result.Success) {
            ecgUiMessage.value = EcgUiMessage(startedMessage, false)
        }
        if (startResult is Result.Failure) {
            ecgUiMessage.value = EcgUiMessage(
                text = ecgStartFailureMessage(
                    startResult.error,
                    app,
                ),
                isWarning = true,
            )
        }
    } finally {
        isStartingEcg.value = false
        isCommandRunning.value = false
    }
}
