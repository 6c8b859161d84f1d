package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.CloudProfileRepository
import com.oblafen.ring.data.user.AppStateRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part 13 of 21 of the DebugViewModel class. This part holds the
// cloud test actions that upload app state, upload health settings and refresh stats.
// Members used here but declared in other parts:
//   fun log(message: String)
//   suspend fun getCurrentUserId(): Long?
//   private suspend fun ensureLoggedIn(): Boolean
//   private suspend fun cloudRefreshStatsInternal()
//   companion object

/** 调试面板 ViewModel */
class DebugViewModel(
    private val cloudProfileRepository: CloudProfileRepository?,
    private val appStateRepository: AppStateRepository
) : ViewModel() {

    private val _cloudState = MutableStateFlow(CloudTestState())
    private val _toastMessage = MutableStateFlow<String?>(null)

    // === 云同步测试 ===

    private fun cloudUpdateAppState() {
        viewModelScope.launch {
            if (cloudProfileRepository == null) {
                _toastMessage.value = "云同步未初始化"
                log("[Cloud] 云同步未初始化")
                return@launch
            }
            
            if (!ensureLoggedIn()) return@launch
            
            _cloudState.value = _cloudState.value.copy(isUploading = true)
            log("[Cloud] 开始上传引导状态...")
            
            try {
                // 1. 上传应用状态
                val appStateUpdate = com.oblafen.ring.data.cloud.AppStateUpdate(
                    onboardingCompleted = appStateRepository.isOnboardingCompleted,
                    userInfoSetupCompleted = appStateRepository.isUserInfoSetupCompleted,
                    deviceBindingCompleted = appStateRepository.isDeviceBindingCompleted,
                    timestamp = System.currentTimeMillis()
                )
                val appStateResult = cloudProfileRepository.updateAppState(appStateUpdate)
                
                if (appStateResult.isSuccess) {
                    _toastMessage.value = "引导状态上传成功"
                    log("[Cloud] 引导状态上传成功")
                } else {
                    // A failed result with no exception message shows the fixed "未知错误" text.
                    val error = appStateResult.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "上传失败: $error"
                    log("[Cloud] 引导状态上传失败: $error")
                }
                
            } catch (e: Exception) {
                _toastMessage.value = "上传异常: ${e.message}"
                log("[Cloud] 引导状态上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUploading = false)
            }
        }
    }

    /**
     * 上传健康设置到云端
     * 将当前的步数目标、睡眠目标、测量间隔等配置上传到服务器
     */
    private fun cloudUpdateHealthSettings() {
        viewModelScope.launch {
            // Both early exits come before the uploading flag is set, so neither can leave it
            // stuck at true.
            if (cloudProfileRepository == null) {
                _toastMessage.value = "云同步未初始化"
                log("[Cloud] 云同步未初始化")
                return@launch
            }
            
            if (!ensureLoggedIn()) return@launch
            
            // copy keeps the other state fields, so this can overlap with the app-state upload
            // flag.
            _cloudState.value = _cloudState.value.copy(isUploadingHealth = true)
            log("[Cloud] 开始上传健康设置...")
            
            try {
                val app = RingApp.getInstance()
                if (app == null) {
                    _toastMessage.value = "App实例为空"
                    // Returning inside try still runs the finally block, so isUploadingHealth is
                    // cleared here too, though nothing is logged.
                    return@launch
                }
                
                val userId = getCurrentUserId()
                // With no user ID the device lookup is skipped, and the upload goes ahead with a
                // null serverDeviceId.
                val boundDevice = if (userId != null) app.deviceRepository.getAutoConnectTarget(userId) else null
                val serverDeviceId = boundDevice?.serverDeviceId
                
                val healthPrefs = app.healthSettingsPreferences
                
                // 从用户偏好中提取数值（移除单位和类型后缀）
                val stepGoalStr = healthPrefs.stepGoal.replace(Regex("[^0-9]"), "")
                // Digits are stripped out of the stored string, so "8000步" gives 8000. An empty,
                // digit-free or Long-overflowing value falls back to 10000, and the step goal is
                // sent in the totalMinutesGoal field.
                val totalMinutesGoal = stepGoalStr.toLongOrNull() ?: 10000L
                
                val sleepGoalStr = healthPrefs.sleepGoal.replace(Regex("[^0-9]"), "")
                val sleepHoursGoalStr = sleepGoalStr.toLongOrNull() ?: 8L
                // The sleep goal is read as hours and sent in minutes: "8小时" gives 8, which
                // becomes 480.
                val sleepMinutesGoal = sleepHoursGoalStr * 60
                
                val measureIntervalStr = healthPrefs.measureInterval.replace(Regex("[^0-9]"), "")
                // No digits, or a value too large for Long, gives the default of 30.
                val measureInterval = measureIntervalStr.toLongOrNull() ?: 30L
                
                val healthUpdate = com.oblafen.ring.data.cloud.HealthSettingsUpdate(
                    serverDeviceId = serverDeviceId,
                    totalMinutesGoal = totalMinutesGoal,
                    sleepMinutesGoal = sleepMinutesGoal,
                    measureTimeInterval = measureInterval,
                    wearPosition = healthPrefs.isWristLeft, // true=左手, false=右手
                    timestamp = System.currentTimeMillis()
                )
                
                val healthResult = cloudProfileRepository.updateHealthSettings(healthUpdate)
                if (healthResult.isSuccess) {
                    _toastMessage.value = "健康设置上传成功"
                    log("[Cloud] 健康设置上传成功")
                } else {
                    val error = healthResult.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "上传失败: $error"
                    log("[Cloud] 健康设置上传失败: $error")
                }
                
            } catch (e: Exception) {
                _toastMessage.value = "上传异常: ${e.message}"
                log("[Cloud] 健康设置上传异常: ${e.message}")
            } finally {
                // This runs after success, a failed result or a caught exception alike.
                _cloudState.value = _cloudState.value.copy(isUploadingHealth = false)
            }
        }
    }

    /**
     * 刷新云端统计
     */
    private fun cloudRefreshStats() {
        viewModelScope.launch {
            // Launched in viewModelScope, so the refresh is cancelled when the ViewModel is
            // cleared.
            cloudRefreshStatsInternal()
        }
    }

}
