package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.batch.CloudBatchUploader
import com.oblafen.ring.data.cloud.batch.PressureBatchRepository
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.getResolvedDeviceId
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DebugViewModel : ViewModel() {

    val db: AppDatabase

    private val cloudBatchUploader: CloudBatchUploader?
    private val dataApi: SyncServerDataApi?

    private val _cloudState = MutableStateFlow(CloudTestState())
    private val _toastMessage = MutableStateFlow<String?>(null)

    private fun cloudUploadPressure() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            // Local copies let the null checks smart-cast the nullable properties.
            val uploader = cloudBatchUploader
            val api = dataApi
            if (uploader == null || api == null) {
                _toastMessage.value = "云同步未初始化"; return@launch
            }
            // Loading is set only after the login and init checks, so those earlier returns leave
            // nothing to reset.
            _cloudState.value = _cloudState.value.copy(isLoading = true)
            log("[Cloud] 开始上传压力数据...")
            try {
                val userId = getCurrentUserId() ?: run {
                    _toastMessage.value = "用户未登录"; return@launch
                }
                val app = RingApp.getInstance() ?: run {
                    _toastMessage.value = "App实例为空"; return@launch
                }
                val currentDevice = app.deviceRepository.getAutoConnectTarget(userId)
                val serverDeviceId = currentDevice?.serverDeviceId
                // If no device is found, serverDeviceId is also null and the upload stops below,
                // so "default" is used only for a found device with no resolved id.
                val localDeviceId = currentDevice?.getResolvedDeviceId() ?: "default"
                if (serverDeviceId.isNullOrBlank()) {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                    return@launch
                }
                val repo = PressureBatchRepository(
                    dataApi = api,
                    pressureDao = db.pressureDao(),
                    batchTaskDao = db.cloudSyncBatchDao(),
                    batchUploader = uploader,
                    dispatchers = app.dispatcherProvider,
                    userId = userId
                )
                val result = repo.uploadPendingRecords(localDeviceId, serverDeviceId)
                if (result.isSuccess) {
                    val resp = result.getOrNull()
                    // A total of 0 means nothing was pending; a null response still takes the
                    // success text.
                    val msg = if (resp != null && resp.totalCount == 0L) "无待上传压力数据"
                              else "压力上传成功: accepted=${resp?.acceptedCount}, duplicated=${resp?.duplicatedCount}"
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                } else {
                    val err = result.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "压力上传失败: $err"
                    log("[Cloud] 压力上传失败: $err")
                }
            } catch (e: Exception) {
                _toastMessage.value = "压力上传异常: ${e.message}"
                log("[Cloud] 压力上传异常: ${e.message}")
            } finally {
                // Runs on every exit after loading was set, including the returns for a missing
                // user, app or cloud binding, so the spinner is always cleared and stats
                // refreshed.
                _cloudState.value = _cloudState.value.copy(isLoading = false)
                cloudRefreshStatsInternal()
            }
        }
    }

}
