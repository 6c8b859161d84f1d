package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.batch.CloudBatchUploader
import com.oblafen.ring.data.cloud.batch.HeartRateBatchRepository
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.getResolvedDeviceId
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DebugViewModel(
    internal val db: AppDatabase,
    private val dataApi: SyncServerDataApi?,
    private val cloudBatchUploader: CloudBatchUploader?,
) : ViewModel() {

    // ====== 云同步测试 ======

    private val _cloudState = MutableStateFlow(CloudTestState())
    private val _toastMessage = MutableStateFlow("")

    /** 重置健康数据的上传状态，让所有已上传的记录重新上传 */
    internal fun resetHealthUploadStatus() {
        // All tables are reset in one transaction, so either every table is reset or none is.
        // endTransaction in finally rolls back if an UPDATE throws before
        // setTransactionSuccessful.
        val wdb = db.openHelper.writableDatabase
        wdb.beginTransaction()
        try {
            for (table in CLOUD_UPLOAD_TABLES) {
                // Rows already at 0 are skipped, so only rows with another status are marked for
                // upload again.
                wdb.execSQL(
                    "UPDATE $table SET uploadStatus = 0 WHERE uploadStatus != 0"
                )
            }
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    /** 上传心率数据 */
    private fun cloudUploadHeartRate() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            if (cloudBatchUploader == null || dataApi == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            _cloudState.value = _cloudState.value.copy(uploading = true)
            log("[Cloud] 开始上传心率数据...")
            try {
                val userId = getCurrentUserId() ?: run {
                    _toastMessage.value = "用户未登录"
                    return@launch
                }
                val app = RingApp.getInstance() ?: run {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }
                val target = app.deviceRepository.getAutoConnectTarget(userId)
                val serverDeviceId = target?.serverDeviceId
                // "default" is used only when the resolved id is null. With no target,
                // serverDeviceId is also null and the check below returns.
                val deviceId = target?.let { getResolvedDeviceId(it) } ?: "default"
                if (serverDeviceId.isNullOrBlank()) {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                    return@launch
                }
                val repo = HeartRateBatchRepository(
                    api = dataApi,
                    heartRateDao = db.heartRateDao(),
                    cloudSyncBatchDao = db.cloudSyncBatchDao(),
                    cloudBatchUploader = cloudBatchUploader,
                    dispatcherProvider = app.dispatcherProvider,
                    userId = userId,
                )
                val result = repo.uploadPendingRecords(
                    deviceId = deviceId,
                    serverDeviceId = serverDeviceId,
                )
                if (result.isSuccess) {
                    val summary = result.getOrNull()
                    // A total of zero means nothing was pending. A null summary falls through to
                    // the success text.
                    val feedback = if (summary?.totalCount == 0L) {
                        "无待上传心率数据"
                    } else {
                        "心率上传成功: accepted=${summary?.acceptedCount}, duplicated=${summary?.duplicatedCount}"
                    }
                    _toastMessage.value = feedback
                    log("[Cloud] $feedback")
                } else {
                    val ex = result.exceptionOrNull()
                    val msg = ex?.message ?: "未知错误"
                    _toastMessage.value = "心率上传失败: $msg"
                    log("[Cloud] 心率上传失败: $msg")
                }
            } catch (e: Exception) {
                _toastMessage.value = "心率上传异常: ${e.message}"
                log("[Cloud] 心率上传异常: ${e.message}")
            } finally {
                // The early returns inside try still pass through finally, so the uploading flag
                // is always cleared once it was set. The checks above return before the flag is
                // set.
                _cloudState.value = _cloudState.value.copy(uploading = false)
                // Stats are refreshed after every attempt that got past the first checks,
                // including failures.
                cloudRefreshStatsInternal()
            }
        }
    }
}
