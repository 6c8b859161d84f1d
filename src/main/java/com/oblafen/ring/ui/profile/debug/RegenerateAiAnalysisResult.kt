/*
 * Forces the daily AI health analysis to run again for one date, for the current user and device,
 * after logging the run's parameters.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.health.analysis.DailyHealthAnalysisCoordinator
import java.time.LocalDate

suspend fun regenerateAiAnalysisResult(
    model: DebugViewModel,
    reportDateKey: String,
    targetDate: LocalDate
): DailyHealthAnalysisCoordinator.DailyAnalysisRunResult {
    // Throws IllegalStateException before logging if the app instance or the signed-in user is
    // missing.
    val app = RingApp.instance ?: error("App实例为空")
    val account = model.userRepository.getCurrentUser() ?: error("未登录")
    val deviceId = model.getCurrentDeviceId()
    model.log(
        "AI分析重跑参数: date=$reportDateKey, userId=${account.userId}, deviceId=$deviceId, timezone=${app.userSettingsProvider.currentZoneId().id}, force=true"
    )
    // reportDateKey only appears in the log line; the analysis itself uses targetDate.
    return app.dailyHealthAnalysisCoordinator.analyzeDateIfNeeded(
        user = account,
        deviceId = deviceId,
        targetDate = targetDate,
        force = true
    )
}
