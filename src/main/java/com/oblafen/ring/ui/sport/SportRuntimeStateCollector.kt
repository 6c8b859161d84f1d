/*
 * Mirrors the controller's runtime state into Compose state and detects a start that silently fell
 * back. A move from STARTING to IDLE while the screen shows Starting and no session exists becomes
 * StartFailed, with a message.
 */
package com.oblafen.ring.ui.sport

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblafen.ring.R
import com.oblafen.ring.data.ble.contract.RingSportController
import com.oblafen.ring.domain.sport.SportRuntimeState
import kotlinx.coroutines.flow.FlowCollector

internal class SportRuntimeStateCollector(
    private val controller: RingSportController,
    private val context: Context,
    private val controllerRuntimeState: MutableState<SportRuntimeState>,
    private val sportState: MutableState<SportActiveState>,
    private val commandMessage: MutableState<String?>,
) : FlowCollector<SportRuntimeState> {
    override suspend fun emit(state: SportRuntimeState) {
        // The old value must be read before it is overwritten, since the transition check compares
        // it with the new state.
        val previous = controllerRuntimeState.value
        controllerRuntimeState.value = state

        if (
            previous == SportRuntimeState.STARTING &&
            state == SportRuntimeState.IDLE &&
            sportState.value == SportActiveState.Starting &&
            controller.activeSession.value == null
        ) {
            // Controller fell back to idle while starting and no session was created.
            sportState.value = SportActiveState.StartFailed
            commandMessage.value = context.getString(R.string.sport_start_failed)
        }
    }
}
