package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the DebugViewModel class. The part runs the cloud sport
// database self-test, refreshes the cloud statistics, and resets the cloud sync state.
// Members used here but declared elsewhere in the class:
//   fun log(message: String)
//   suspend fun getCurrentUserId(): Long?
//   companion object
//   class ResetCloudSyncInfo
class DebugViewModel(
    private val db: AppDatabase,
    private val cloudAuthRepository: CloudAuthRepository?
) : ViewModel() {

    private val _cloudState = MutableStateFlow(CloudTestState())
    private val _toastMessage = MutableStateFlow<String?>(null)

    /**
     * Any failure is logged and swallowed, leaving the previous stats in place.
     */
    private suspend fun cloudRefreshStatsInternal() {
        try {
            val outbox = withContext(Dispatchers.IO) { db.cloudOutboxDao().countByState(0) }
            val batch = withContext(Dispatchers.IO) { db.cloudBatchDao().count() }
            val userId = getCurrentUserId()
            // This stays null when there is no user, no app instance or no auto-connect target.
            val serverDeviceId = userId?.let {
                RingApp.getInstance()?.deviceRepository?.getAutoConnectTarget(it)?.serverDeviceId
            }
            _cloudState.value = _cloudState.value.copy(
                statsOutbox = outbox,
                statsBatch = batch,
                statsServerDeviceId = serverDeviceId
            )
            log("[Cloud] 统计刷新: outbox=$outbox, batch=$batch, serverDeviceId=$serverDeviceId")
        } catch (e: Exception) {
            log("[Cloud] 统计刷新异常: ${e.message}")
        }
    }

    private fun cloudSportDbSelfTest() {
        viewModelScope.launch {
            // Clears the previous result first, so a stale result is never shown during the run.
            _cloudState.value = _cloudState.value.copy(
                isSportDbSelfTestHintActive = true,
                sportDbSelfTestResult = null
            )
            try {
                val result = withContext(Dispatchers.IO) { buildSportDbSelfTestResult() }
                _cloudState.value = _cloudState.value.copy(sportDbSelfTestResult = result)
                _toastMessage.value = "运动上传 DB 自检通过"
                log("[Cloud] $result")
            } catch (t: Throwable) {
                // Catches Throwable, so errors as well as exceptions land here; when the message
                // is null, the class simple name stands in.
                val result = "Sport cloud DAO self-test FAILED: ${t.message ?: t::class.java.simpleName}"
                _cloudState.value = _cloudState.value.copy(sportDbSelfTestResult = result)
                _toastMessage.value = "运动上传 DB 自检失败"
                log("[Cloud] $result")
            } finally {
                // Runs on success and on failure, and copies from the current value, so it clears
                // only the hint flag and keeps the result just written.
                _cloudState.value = _cloudState.value.copy(isSportDbSelfTestHintActive = false)
            }
        }
    }

    private fun cloudResetSyncState() {
        viewModelScope.launch {
            _cloudState.value = _cloudState.value.copy(isResetSyncHintActive = true)
            log("[Cloud] 开始重置本地云同步状态...")
            try {
                val logoutResult = cloudAuthRepository?.logout()
                // A failed or skipped logout is only logged, and the local reset still goes on.
                if (logoutResult != null && logoutResult.isFailure) {
                    log("[Cloud] 清除云登录异常: ${logoutResult.exceptionOrNull()?.message}")
                } else if (logoutResult == null) {
                    log("[Cloud] 云认证未初始化，跳过登录状态清理")
                }

                val info = withContext(Dispatchers.IO) { buildResetCloudSyncInfo() }
                // The stats are zeroed directly instead of recounted, so outbox and batch show 0
                // until the next refresh.
                _cloudState.value = _cloudState.value.copy(
                    statsOutbox = 0,
                    statsBatch = 0,
                    statsServerDeviceId = null
                )
                _toastMessage.value = "云同步状态已重置"
                log("[Cloud] 重置完成: device=${info.deviceId ?: "无自动连接设备"}, hadServerDeviceId=${info.hadServerDeviceId}")
            } catch (e: Exception) {
                _toastMessage.value = "重置失败: ${e.message}"
                log("[Cloud] 重置异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isResetSyncHintActive = false)
            }
        }
    }
}
