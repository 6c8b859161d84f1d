/*
 * Stops the active sport session through the controller and records the outcome in the caller's
 * MutableState holders.
 */
package com.oblafen.ring.ui.sport

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblafen.ring.R
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingSportController

/**
 * 结束当前运动：向控制器请求停止。停止被接受后等待会话结束事件（EndedPending → Completed）；
 * 从退出弹窗进入时（showExitButton）随即离开页面。没有会话时直接离开。
 */
internal suspend fun finishCurrentSport(
    context: Context,
    title: String,
    sdkSportType: Int,
    onStop: () -> Unit,
    sportState: MutableState<SportActiveState>,
    activeSessionId: MutableState<String?>,
    isPressing: MutableState<Boolean>,
    commandMessage: MutableState<String?>,
    sportController: RingSportController?,
    showExitButton: Boolean = false,
) {
    // Cleared first, on every path including the early exit.
    isPressing.value = false
    val sessionId = activeSessionId.value
    // Without a session id or a controller there is nothing to stop, so the page is left at once.
    if (sessionId == null || sportController == null) {
        onStop()
        return
    }
    // Set before the suspending call, so the UI shows Stopping while it waits.
    sportState.value = SportActiveState.Stopping
    commandMessage.value = context.getString(R.string.sport_stopping)
    val result = sportController.stopSport(sessionId)
    if (result is RingResult.Success) {
        AppLogger.i("SportActiveScreen", "【结束运动】$title sdkType=$sdkSportType session=$sessionId")
        // A session already reported ended by the collector keeps Completed.
        if (sportState.value == SportActiveState.Stopping) sportState.value = SportActiveState.EndedPending
        commandMessage.value = ""
        if (showExitButton) onStop()
    } else {
        sportState.value = SportActiveState.StopUnconfirmed
        commandMessage.value = context.getString(R.string.sport_end_failed)
        AppLogger.e("SportActiveScreen", "【结束运动】失败: ${result.errorMessage()}")
    }
}
