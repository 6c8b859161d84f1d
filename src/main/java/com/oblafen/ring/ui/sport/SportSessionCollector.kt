/*
 * Two flow collectors drive the sport screen's state from the controller's sessions.
 * SportSessionCollector adopts a matching session, rejects one of another sport type, and moves a
 * Starting screen to Running. SportSessionEventCollector reacts when the tracked session ends.
 */
package com.oblafen.ring.ui.sport

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.oblafen.ring.R
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportSession
import kotlinx.coroutines.flow.FlowCollector

internal class SportSessionCollector(
    private val appSportType: AppSportType,
    private val context: Context,
    private val activeSessionId: MutableState<String?>,
    private val sportState: MutableState<SportActiveState>,
    private val commandMessage: MutableState<String?>,
    private val activeSessionDeviceId: MutableState<String?>,
    private val activeSessionStartTime: MutableLongState,
    private val startCommandAccepted: MutableState<Boolean>,
    private val countdownFinished: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val startTime: MutableLongState,
) : FlowCollector<SportSession?> {
    override suspend fun emit(session: SportSession?) {
        // Null sessions and sessions whose id differs from the tracked one are ignored. When no id
        // is tracked yet, the first non-null session is considered.
        if (session != null &&
            (activeSessionId.value == null || activeSessionId.value == session.sessionId)
        ) {
            val stateMessage: String
            // This returns before the id is stored, so a session of another sport type is never
            // adopted.
            if (session.sportType != appSportType) {
                sportState.value = SportActiveState.StartFailed
                stateMessage = context.getString(R.string.sport_already_recording)
                commandMessage.value = stateMessage
                return
            }

            activeSessionId.value = session.sessionId
            activeSessionDeviceId.value = session.deviceId
            activeSessionStartTime.longValue = session.startTimeMillis
            // Only the Starting state is advanced. In any other state, each emission just
            // refreshes the id, device and session start time.
            if (sportState.value == SportActiveState.Starting) {
                startCommandAccepted.value = true
                countdownFinished.value = true
                countdown.intValue = 0
                sportState.value = SportActiveState.Running
                // startTime takes the local clock at acceptance, whereas activeSessionStartTime
                // holds the session's own start time.
                startTime.longValue = System.currentTimeMillis()
                commandMessage.value = ""
            }
        }
    }
}

/**
 * Collects the controller's session events (each ended session once), unlike SportSessionCollector,
 * which follows the active session.
 */
internal class SportSessionEventCollector(
    private val context: Context,
    private val activeSessionId: MutableState<String?>,
    private val recoveringFailedStart: MutableState<Boolean>,
    private val sportState: MutableState<SportActiveState>,
    private val commandMessage: MutableState<String?>,
) : FlowCollector<SportSession> {
    override suspend fun emit(session: SportSession) {
        // Events that are still active, or that belong to other sessions, leave the state
        // untouched.
        if (session.sessionId == activeSessionId.value && !session.isActive) {
            // recoveringFailedStart decides how the end is read: true reports a failed start with
            // its message, and false marks a normal completion.
            if (recoveringFailedStart.value) {
                sportState.value = SportActiveState.StartFailed
                commandMessage.value = context.getString(R.string.sport_start_failed)
            } else {
                sportState.value = SportActiveState.Completed
            }
        }
    }
}
