/*
 * Finishes the current sport on the stop path, suspending while finishCurrentSport runs with the
 * same arguments.
 */
package com.oblafen.ring.ui.sport

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblafen.ring.data.ble.contract.RingSportController

/**
 * 停止运动的入口，交给 finishCurrentSport 处理。
 */
internal suspend fun finishCurrentSportFromStop(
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
    // showExitButton is left out here, so finishCurrentSport's default applies, while
    // finishCurrentSportFromExit passes true; nothing else separates the two paths.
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
    )
}
