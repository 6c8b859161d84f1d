package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.sync.SyncDataPersister
import com.oblafen.ring.data.ble.sync.SyncResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DebugViewModel : ViewModel() {
    private val _syncState = MutableStateFlow(SyncState())

    private val _toastMessage = MutableStateFlow<String?>(null)

    /**
     * Every missing prerequisite (app, coordinator, login, persister) throws
     * IllegalStateException; callers catch it and show its message as a toast instead of a result.
     */
    private suspend fun runUnifiedSync(
        label: String,
        syncBlock: suspend (
            deviceId: String,
            userId: Long,
            dataPersister: SyncDataPersister
        ) -> SyncResult
    ): SyncResult {
        val app = RingApp.getInstance()
            ?: throw IllegalStateException("应用未初始化")
        // The coordinator must be initialized before getSyncCoordinator() is read below; a false
        // return aborts the sync.
        if (!app.ensureSyncCoordinatorInitialized()) {
            throw IllegalStateException("同步协调器未初始化")
        }

        val userId = getCurrentUserId() ?: throw IllegalStateException("未登录")
        val deviceId = getCurrentDeviceId()
        val dataPersister = app.getSyncCoordinator().dataPersister
            ?: throw IllegalStateException("数据持久化器未初始化")

        log("$label 使用统一同步入口: deviceId=$deviceId")
        return syncBlock(deviceId, userId, dataPersister)
    }

    private fun handleUnifiedResult(label: String, result: SyncResult, elapsedMs: Long) {
        log(
            when {
                result.success -> "$label 同步完成: ${elapsedMs}ms, ${result.recordCount}条"
                result.skipped -> "$label 同步跳过: ${elapsedMs}ms, reason=${result.error ?: "skipped"}"
                else -> "$label 同步失败: ${elapsedMs}ms, reason=${result.error ?: "unknown"}"
            }
        )
        _toastMessage.value = when {
            result.success -> "$label 同步成功，共 ${result.recordCount} 条"
            result.skipped -> "$label 同步未写入: ${result.error ?: "已跳过"}"
            else -> "$label 同步失败: ${result.error ?: "未知错误"}"
        }
    }

    private fun syncSleep() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingSleep = true)
            // Elapsed time includes the prerequisite checks, not only the sync itself.
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步睡眠数据...")
                val result = runUnifiedSync("睡眠") { deviceId, userId, dataPersister ->
                    dataPersister.syncSleep(deviceId, userId)
                }

                val totalTime = System.currentTimeMillis() - syncStartTime
                handleUnifiedResult("睡眠", result, totalTime)

                // Daily health analysis is scheduled only on success, not when the sync was
                // skipped or failed.
                if (result.success) {
                    RingApp.getInstance()?.scheduleDailyHealthAnalysisIfNeeded("debug_sleep_sync_completed")
                }

            } catch (e: Exception) {
                val totalTime = System.currentTimeMillis() - syncStartTime
                log("睡眠同步异常: 总耗时=${totalTime}ms, ${e.message}")
                _toastMessage.value = "睡眠同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingSleep = false)
            }
        }
    }

    private fun syncSteps() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingSteps = true)
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步步数数据...")
                val result = runUnifiedSync("步数") { deviceId, userId, dataPersister ->
                    dataPersister.syncSteps(deviceId, userId)
                }
                val totalTime = System.currentTimeMillis() - syncStartTime

                handleUnifiedResult("步数", result, totalTime)

            } catch (e: Exception) {
                val totalTime = System.currentTimeMillis() - syncStartTime
                log("步数同步异常: 总耗时=${totalTime}ms, ${e.message}")
                _toastMessage.value = "步数同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingSteps = false)
            }
        }
    }

}
