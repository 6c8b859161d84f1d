package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.batch.BloodSugarBatchRepository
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

    // ==================== 血糖云上传 ====================

    private fun cloudUploadBloodSugar() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            if (cloudBatchUploader == null || dataApi == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            // Set only after the checks above, which return before try; they never need the reset
            // in finally.
            _cloudState.value = _cloudState.value.copy(isBloodSugarUploading = true)

            log("[Cloud] 开始上传血糖数据...")
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    _toastMessage.value = "用户未登录"
                    return@launch
                }

                val app = RingApp.getInstance()
                if (app == null) {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }

                val deviceRepo = app.deviceRepository
                val autoTarget = deviceRepo.getAutoConnectTarget(userId)
                val serverDeviceId = autoTarget?.serverDeviceId

                // "default" covers a null from getResolvedDeviceId. When autoTarget is null,
                // serverDeviceId is null too and the check below returns first.
                val localDeviceId = autoTarget?.let { getResolvedDeviceId(it) } ?: "default"
                if (serverDeviceId.isNullOrBlank()) {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                    return@launch
                }

                val repo = BloodSugarBatchRepository(
                    dataApi = dataApi,
                    bloodSugarDao = db.bloodSugarDao(),
                    cloudSyncBatchDao = db.cloudSyncBatchDao(),
                    uploader = cloudBatchUploader,
                    dispatcherProvider = app.dispatcherProvider,
                    userId = userId
                )

                val result = repo.uploadPendingRecords(localDeviceId, serverDeviceId)
                if (result.isSuccess) {
                    val data = result.getOrNull()
                    // A zero total means nothing was pending. A null payload on success still
                    // takes the success message, with null counts.
                    val msg = if (data != null && data.totalCount == 0L) {
                        "无待上传血糖数据"
                    } else {
                        "血糖上传成功: accepted=${data?.acceptedCount}, duplicated=${data?.duplicatedCount}"
                    }
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                } else {
                    // Failures returned in the Result land here. Exceptions thrown by the upload
                    // reach the catch below.
                    val msg = result.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "血糖上传失败: $msg"
                    log("[Cloud] 血糖上传失败: $msg")
                }
            } catch (e: Exception) {
                _toastMessage.value = "血糖上传异常: ${e.message}"
                log("[Cloud] 血糖上传异常: ${e.message}")
            } finally {
                // Runs on every exit inside try, including the early returns for a missing user,
                // app or cloud binding, so the uploading flag always clears and stats refresh.
                _cloudState.value = _cloudState.value.copy(isBloodSugarUploading = false)
                cloudRefreshStatsInternal()
            }
        }
    }
}
