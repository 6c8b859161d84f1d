/*
 * Turns ring sport-control feedback into screen state. A failed or uncertain start for this
 * screen's sport type updates the shared session state and message. A failed pause or resume for
 * the current session only sets a message. Feedback at or below the sequence captured when the
 * collector was built is dropped only while the controller is idle with no session. The collector
 * writes into the Compose state holders it is given, so whatever reads them sees each change.
 */
package com.oblafen.ring.ui.sport

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblafen.ring.R
import com.oblafen.ring.data.ble.contract.RingSportController
import com.oblafen.ring.data.ble.contract.SportControlCommand
import com.oblafen.ring.data.ble.contract.SportControlFeedback
import com.oblafen.ring.data.ble.contract.SportControlFeedbackStatus
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportRuntimeState
import kotlinx.coroutines.flow.FlowCollector

internal class SportControlFeedbackCollector(
    private val initialFeedbackSequence: Long,
    private val controller: RingSportController,
    private val appSportType: AppSportType,
    private val context: Context,
    private val sportState: MutableState<SportActiveState>,
    private val commandMessage: MutableState<String?>,
    private val recoveringFailedStart: MutableState<Boolean>,
    private val activeSessionId: MutableState<String?>,
) : FlowCollector<SportControlFeedback> {
    override suspend fun emit(feedback: SportControlFeedback) {
        // A stale sequence alone is not enough to skip feedback: if the controller is busy or
        // still holds a session, old feedback is still applied.
        if (
            feedback.commandSequence <= initialFeedbackSequence &&
            controller.runtimeState.value == SportRuntimeState.IDLE &&
            controller.activeSession.value == null
        ) {
            // Ignore feedback older than this screen while the controller is idle
            // and has no active session.
            return
        }
        when {
            // A start failure does not override a session already shown as Running.
            feedback.command == SportControlCommand.START &&
                feedback.status == SportControlFeedbackStatus.FAILED &&
                feedback.sportType == appSportType &&
                sportState.value != SportActiveState.Running -> {
                sportState.value = SportActiveState.StartFailed
                commandMessage.value = context.getString(R.string.sport_start_failed)
            }

            feedback.command == SportControlCommand.START &&
                feedback.status == SportControlFeedbackStatus.UNCERTAIN &&
                feedback.sportType == appSportType -> {
                // Unlike a failed start, an uncertain one applies even when Running, and it sets
                // the recovery flag alongside EndedPending.
                sportState.value = SportActiveState.EndedPending
                recoveringFailedStart.value = true
                commandMessage.value = context.getString(R.string.sport_start_failed_stopping)
            }

            feedback.command == SportControlCommand.PAUSE &&
                feedback.status == SportControlFeedbackStatus.FAILED &&
                feedback.sessionId == activeSessionId.value -> {
                commandMessage.value = context.getString(R.string.sport_pause_failed)
            }

            feedback.command == SportControlCommand.RESUME &&
                feedback.status == SportControlFeedbackStatus.FAILED &&
                feedback.sessionId == activeSessionId.value -> {
                commandMessage.value = context.getString(R.string.sport_resume_failed)
            }
        }
    }
}
