/*
 * Sends a pause or resume request for the active session. It reports the outcome through
 * commandMessage, clears optimisticPaused, and releases the in-flight flag.
 */
package com.oblafen.ring.ui.sport

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblafen.ring.R
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingSportController

internal suspend fun sendPauseOrResume(
    sportController: RingSportController?,
    newPaused: Boolean,
    context: Context,
    activeSessionId: MutableState<String?>,
    optimisticPaused: MutableState<Boolean?>,
    commandMessage: MutableState<String?>,
    sportControlInFlight: MutableState<Boolean>,
) {
    try {
        val currentSession = activeSessionId.value
        val result = when {
            // A missing session id or controller becomes a local Failed result, so it takes the
            // same failure branch as a rejected request.
            currentSession == null ||
                sportController == null -> RingResult.Failed(message = "sport controller/session unavailable")
            newPaused -> sportController.pauseSport(currentSession)
            else -> sportController.resumeSport(currentSession)
        }

        // Any result other than Success counts as failure. For example, newPaused = true with a
        // Failed result sets the pause-failed text and logs that result's error message.
        if (result !is RingResult.Success) {
            optimisticPaused.value = null
            val stateText = if (newPaused) {
                context.getString(R.string.sport_pause_failed)
            } else {
                context.getString(R.string.sport_resume_failed)
            }
            commandMessage.value = stateText
            AppLogger.e("SportActiveScreen", "【" + (if (newPaused) "暂停" else "继续") + "运动】最终失败: ${result.errorMessage()}")
            return
        }

        optimisticPaused.value = null
        if (!newPaused) {
            AppLogger.i("SportActiveScreen", "resume sport realtime requested")
        }
        // On success, an empty string replaces any earlier failure text.
        commandMessage.value = ""
    } finally {
        // This sits in finally, so the flag is released even when a call throws or the coroutine
        // is cancelled.
        sportControlInFlight.value = false
    }
}
