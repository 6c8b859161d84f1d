/*
 * Generates mock health data for one chosen day on the current user's auto-connect device. The
 * app, user, device and date are resolved in order, and error() throws at the first one that is
 * missing. The date context is then logged, and everything goes to DebugHealthMockDataGenerator,
 * including the stored measure interval and auto-measure flag.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import java.time.LocalDate

internal suspend fun DebugViewModel.generateMockHealthDataResult(dateKey: String): DebugHealthMockDataResult {
    val app = RingApp.getInstance() ?: error("App实例为空")
    val user = userRepository.getCurrentUser() ?: error("未登录")
    val autoTarget = app.deviceRepository.getAutoConnectTarget(user.userId)
        ?: error("未找到当前自动连接设备")
    // ifBlank calls error, so an empty or whitespace-only ID throws instead of being used.
    val deviceId = autoTarget.resolvedDeviceId.ifBlank { error("当前设备ID为空") }
    // dateKey must match DebugViewModel.DATE_FORMATTER, or parse throws.
    val selectedDate = LocalDate.parse(dateKey, DebugViewModel.DATE_FORMATTER)
    val settingsProvider = app.userSettingsProvider
    val zoneId = settingsProvider.currentZoneId()
    log(
        "模拟数据日期上下文: " +
                "selected=$selectedDate, current=${app.appDateProvider.today()}, timezone=${zoneId.id}"
    )
    val intervalMinutes = parseMeasureIntervalMinutes(app.healthSettingsPreferences.getMeasureInterval())
    return DebugHealthMockDataGenerator(
        db = db,
        healthRepository = healthRepository,
        dailyHealthAnalysisCoordinator = app.dailyHealthAnalysisCoordinator,
        zoneId = zoneId
    ).generate(
        user = user,
        deviceId = deviceId,
        targetDate = selectedDate,
        measureIntervalMinutes = intervalMinutes,
        autoMeasureEnabled = app.healthSettingsPreferences.isAutoMeasureEnabled()
    )
}
