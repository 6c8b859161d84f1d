package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.batch.BloodOxygenBatchRepository
import com.oblafen.ring.data.cloud.batch.CloudBatchUploader
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.getResolvedDeviceId
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DebugViewModel(
    private val db: AppDatabase,
    private val cloudBatchUploader: CloudBatchUploader?,
    private val dataApi: SyncServerDataApi?
) : ViewModel() {

    private val _cloudState = MutableStateFlow(CloudTestState())
    private val _toastMessage = MutableStateFlow<String?>(null)

    // Uploads pending blood-oxygen records of the auto-connect device, then refreshes the cloud stats.
    private fun cloudUploadBloodOxygen() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            // These checks run before the uploading flag is set, so returning here needs no reset.
            if (cloudBatchUploader == null || dataApi == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            _cloudState.value = _cloudState.value.copy(isUploadingBloodOxygen = true)
            log("[Cloud] 开始上传血氧数据...")
            try {
                val userId = getCurrentUserId()
                if (userId == null) { _toastMessage.value = "用户未登录"; return@launch }
                val app = RingApp.getInstance() ?: run { _toastMessage.value = "App实例为空"; return@launch }
                val deviceEntity = app.deviceRepository.getAutoConnectTarget(userId)
                val serverDeviceId = deviceEntity?.serverDeviceId
                val deviceId = deviceEntity?.getResolvedDeviceId() ?: "default"
                // Uploading needs a server device id. Without one, or with no auto-connect device,
                // only a toast is shown.
                if (!serverDeviceId.isNullOrBlank()) {
                    // A new repository is built on every call, scoped to the current userId.
                    val repository = BloodOxygenBatchRepository(dataApi, db.bloodOxygenDao(), db.cloudSyncBatchDao(), cloudBatchUploader, app.dispatcherProvider, userId)
                    val result = repository.uploadPendingRecords(deviceId, serverDeviceId)
                    if (result.isSuccess) {
                        val summary = result.getOrNull()
                        // A totalCount of 0 reports that nothing was pending, instead of showing
                        // the accepted and duplicated counts.
                        val msg = if (summary?.totalCount == 0L) "无待上传血氧数据" else "血氧上传成功: accepted=${summary?.acceptedCount}, duplicated=${summary?.duplicatedCount}"
                        _toastMessage.value = msg
                        log("[Cloud] $msg")
                    } else {
                        val msg = result.exceptionOrNull()?.message ?: "未知错误"
                        _toastMessage.value = "血氧上传失败: $msg"
                        log("[Cloud] 血氧上传失败: $msg")
                    }
                } else {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                }
            } catch (e: Exception) {
                _toastMessage.value = "血氧上传异常: ${e.message}"
                log("[Cloud] 血氧上传异常: ${e.message}")
            } finally {
                // The finally block runs on every exit from the try, including the early returns
                // for a missing user or app instance, so the uploading flag is always cleared and
                // the stats are refreshed.
                _cloudState.value = _cloudState.value.copy(isUploadingBloodOxygen = false)
                cloudRefreshStatsInternal()
            }
        }
    }

}
