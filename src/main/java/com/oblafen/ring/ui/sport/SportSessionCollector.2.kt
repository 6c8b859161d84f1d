package com.oblafen.ring.ui.sport

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblafen.ring.R
import com.oblafen.ring.domain.sport.SportSession
import kotlinx.coroutines.flow.FlowCollector

private class SportSessionCollector(
    private val context: Context,
    private val activeSessionId: MutableState<String>,
    private val recoveringFailedStart: MutableState<Boolean>,
    private val sportState: MutableState<SportActiveState>,
    private val commandMessage: MutableState<String>,
) : FlowCollector<SportSession> {
    override suspend fun emit(session: SportSession) {
        // Only the end of the tracked session counts. Other sessions and still-active updates are
        // ignored.
        if (session.sessionId == activeSessionId.value && !session.isActive) {
            // A session stopped during failed-start recovery ends as StartFailed, not Completed.
            if (recoveringFailedStart.value) {
                sportState.value = SportActiveState.StartFailed
                commandMessage.value = context.getString(R.string.sport_start_failed)
            } else {
                sportState.value = SportActiveState.Completed
            }
        }
    }
}
