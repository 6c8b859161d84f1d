package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.batch.BloodPressureBatchRepository
import com.oblafen.ring.data.cloud.batch.CloudBatchUploader
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DebugViewModel(
    internal val db: AppDatabase,
    private val cloudBatchUploader: CloudBatchUploader?,
    private val dataApi: SyncServerDataApi?
) : ViewModel() {
        // Cloud 测试状态
        private val _cloudState = MutableStateFlow(CloudTestState())

        private val _toastMessage = MutableStateFlow<String?>(null)

        private fun cloudUploadBloodPressure() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            // Checked before the uploading flag is set, so these early exits leave the state
            // untouched.
            if (cloudBatchUploader == null || dataApi == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            // Every exit after this line, including the early returns inside try, passes through
            // finally, so the flag is always cleared and stats refreshed.
            _cloudState.value = _cloudState.value.copy(uploadingPressure = true)
            log("[Cloud] 开始上传血压数据...")
            try {
                val localUserId = getCurrentUserId() ?: run {
                    _toastMessage.value = "用户未登录"
                    return@launch
                }
                val app = RingApp.getInstance() ?: run {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }
                
                // 获取设备信息
                val deviceEntity = app.deviceRepository.getAutoConnectTarget(localUserId)
                val serverDeviceId = deviceEntity?.serverDeviceId
                // When no device entity exists, serverDeviceId is null too and the check below
                // returns, so the upload never runs without a cloud binding.
                val deviceId = (deviceEntity?.resolvedDeviceId ?: "default")
                
                if (serverDeviceId.isNullOrBlank()) {
                    val msg = "设备未绑定到云端"
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                    return@launch
                }
                
                val repo = BloodPressureBatchRepository(
                    api = dataApi,
                    bloodPressureDao = db.bloodPressureDao(),
                    cloudSyncBatchDao = db.cloudSyncBatchDao(),
                    cloudBatchUploader = cloudBatchUploader,
                    dispatcherProvider = app.dispatcherProvider,
                    currentUserId = localUserId
                )
                
                val result = repo.uploadPendingRecords(deviceId, serverDeviceId)
                if (result.isSuccess) {
                    val praw = result.getOrNull()
                    // A totalCount of 0 means nothing was pending. Otherwise the accepted and
                    // duplicated counts are shown, and they print as null if the result value is
                    // absent.
                    val msg = if (praw != null && praw.totalCount == 0L) {
                        "无待上传血压数据"
                    } else {
                        "血压上传成功: accepted=${praw?.acceptedCount}, duplicated=${praw?.duplicatedCount}"
                    }
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                } else {
                    val msg = "血压上传失败: ${result.exceptionOrNull()?.message ?: "未知错误"}"
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                }
            } catch (e: Exception) {
                val msg = "血压上传异常: ${e.message}"
                _toastMessage.value = msg
                log("[Cloud] $msg")
            } finally {
                // Runs after success, failure and thrown exceptions alike.
                _cloudState.value = _cloudState.value.copy(uploadingPressure = false)
                cloudRefreshStatsInternal()
            }
        }
    }
}
