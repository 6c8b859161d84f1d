package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.data.cloud.batch.CloudBatchUploader
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DebugViewModel(
    private val db: AppDatabase,
    // Either may be null when cloud sync is not set up.
    private val cloudBatchUploader: CloudBatchUploader?,
    private val dataApi: SyncServerDataApi?
) : ViewModel() {

    private val _cloudState = MutableStateFlow(CloudTestState())

    private val _toastMessage = MutableStateFlow("")

    // ==================== 云同步上传 ====================

    private fun cloudUploadHrv() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            val uploader = cloudBatchUploader
            val api = dataApi
            if (uploader == null || api == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            // The flag is raised only after the login and setup checks, so those early exits leave
            // the state untouched. Every later exit, including the returns inside try, passes
            // through finally and clears it.
            _cloudState.value = _cloudState.value.copy(isLoading = true)
            log("[Cloud] 开始上传HRV数据...")
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    _toastMessage.value = "用户未登录"
                    return@launch
                }
                val app = com.oblafen.ring.RingApp.getInstance()
                if (app == null) {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }
                val target = app.deviceRepository.getAutoConnectTarget(userId)
                val serverDeviceId = target?.serverDeviceId
                // With no target, serverDeviceId is also null and the upload below is skipped, so
                // "default" never reaches it in that case.
                val sourceDeviceId = target?.let { com.oblafen.ring.data.local.entity.getResolvedDeviceId(it) } ?: "default"
                if (serverDeviceId.isNullOrBlank()) {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                } else {
                    // Built on each call so the repository is bound to the user resolved just
                    // above.
                    val hrvRepo = com.oblafen.ring.data.cloud.batch.HrvBatchRepository(
                        api = api,
                        dao = db.hrvDao(),
                        batchDao = db.cloudSyncBatchDao(),
                        uploader = uploader,
                        dispatcherProvider = app.dispatcherProvider,
                        userId = userId
                    )
                    // Upload failures come back in the Result. The catch below handles only
                    // exceptions thrown outside it.
                    hrvRepo.uploadPendingRecords(sourceDeviceId, serverDeviceId).onSuccess { result ->
                        val msg = if (result.totalCount == 0L) "无待上传HRV数据"
                                  else "HRV上传成功: accepted=${result.acceptedCount}, duplicated=${result.duplicatedCount}"
                        _toastMessage.value = msg
                        log("[Cloud] $msg")
                    }.onFailure { e ->
                        val message = e.message ?: "未知错误"
                        _toastMessage.value = "HRV上传失败: $message"
                        log("[Cloud] HRV上传失败: $message")
                    }
                }
            } catch (e: Exception) {
                _toastMessage.value = "HRV上传异常: ${e.message}"
                log("[Cloud] HRV上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isLoading = false)
                cloudRefreshStatsInternal()
            }
        }
    }

}
