/*
 * Serves as the exit dialog's confirm action. Invoking it hides the dialog, then launches a
 * coroutine on the given scope that runs finishCurrentSportFromExit with the captured state
 * holders and controller.
 */
package com.oblafen.ring.ui.sport

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblafen.ring.data.ble.contract.RingSportController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmExitSport(
    private val scope: CoroutineScope,
    private val showExitConfirm: MutableState<Boolean>,
    private val context: Context,
    private val title: String,
    private val sdkSportType: Int,
    private val onStop: () -> Unit,
    private val sportState: MutableState<SportActiveState>,
    private val activeSessionId: MutableState<String?>,
    private val isPressing: MutableState<Boolean>,
    private val commandMessage: MutableState<String?>,
    private val sportController: RingSportController?,
) : () -> Unit {
    override fun invoke() {
        showExitConfirm.value = false
        // The dialog is hidden synchronously before the launch, so it closes at once while
        // finishing runs later; invoke returns without waiting for it.
        scope.launch {
            finishCurrentSportFromExit(
                context = context,
                title = title,
                sdkSportType = sdkSportType,
                onStop = onStop,
                sportState = sportState,
                activeSessionId = activeSessionId,
                isPressing = isPressing,
                commandMessage = commandMessage,
                sportController = sportController,
            )
        }
    }
}
