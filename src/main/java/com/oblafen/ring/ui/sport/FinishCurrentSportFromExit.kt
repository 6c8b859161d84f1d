/*
 * Finishes the current sport on the exit-dialog path by forwarding its arguments unchanged to
 * finishCurrentSport and suspending until that returns.
 */
package com.oblafen.ring.ui.sport

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblafen.ring.data.ble.contract.RingSportController

/**
 * 退出确认弹窗的确认回调。
 */
internal suspend fun finishCurrentSportFromExit(
    context: Context,
    title: String,
    sdkSportType: Int,
    onStop: () -> Unit,
    sportState: MutableState<SportActiveState>,
    activeSessionId: MutableState<String?>,
    isPressing: MutableState<Boolean>,
    commandMessage: MutableState<String?>,
    sportController: RingSportController?,
) {
    // Passing showExitButton = true is the only difference from finishCurrentSportFromStop, which
    // omits the argument and so takes finishCurrentSport's default.
    finishCurrentSport(
        context = context,
        title = title,
        sdkSportType = sdkSportType,
        onStop = onStop,
        sportState = sportState,
        activeSessionId = activeSessionId,
        isPressing = isPressing,
        commandMessage = commandMessage,
        sportController = sportController,
        showExitButton = true,
    )
}
