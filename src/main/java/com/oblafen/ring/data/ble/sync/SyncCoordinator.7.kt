package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.SyncDataType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncCoordinator(
    /** 持久化依赖，未配置时跳过自动同步 */
    private val dataPersister: SyncDataPersister? = null,
    private val connectionState: StateFlow<BleConnectionState>,
) {

    /** 自动同步 per-device 锁 Map */
    private val syncAllLocks = mutableMapOf<String, Mutex>()

    /** 保护 syncAllLocks Map 并发访问 */
    private val syncAllLocksLock = Mutex()

    private val _isSyncing = MutableStateFlow(false)

    /**
     * 自动同步（无时间参数）
     * 设备断开时停止处理剩余的数据类型。
     * @return 每个数据类型的同步结果
     */
    suspend fun autoSyncAll(userId: Long, deviceId: String): Map<SyncDataType, SyncResult> {
        activeSportSkipResults("autoSyncAll")?.let { return it }

        // A local copy lets the null check smart-cast the property.
        val persister = dataPersister
        if (persister == null) {
            AppLogger.w(TAG, "autoSyncAll skipped: no dataPersister configured")
            return emptyMap()
        }

        // 获取或创建当前设备的锁
        val lock = syncAllLocksLock.withLock {
            // The map is only read and written under syncAllLocksLock, so two calls for the same
            // device always get the same Mutex.
            syncAllLocks.getOrPut(deviceId) { Mutex() }
        }

        // tryLock 失败则直接返回空结果
        if (!lock.tryLock()) {
            AppLogger.w(TAG, "autoSyncAll skipped: sync already in progress for device=$deviceId")
            return emptyMap()
        }

        _isSyncing.value = true
        try {
            val results = mutableMapOf<SyncDataType, SyncResult>()
            val needsSync = autoSyncCheck(deviceId)
            if (needsSync.isEmpty()) {
                AppLogger.d(TAG, "autoSyncAll: no types need sync")
                return results
            }
            AppLogger.d(TAG, "autoSyncAll start: ${needsSync.size} types need sync")
            for (type in needsSync) {
                try {
                    // Connection is re-checked before each type. On disconnect, only the current
                    // type gets a skip result and the loop stops, so later types are missing from
                    // the returned map.
                    if (isConnectedToDevice(deviceId)) {
                        val result = autoSyncByType(userId, deviceId, type, persister)
                        results[type] = result
                    } else {
                        AppLogger.d(
                            TAG,
                            "autoSyncAll stop before ${type.key}: device not connected, state=${connectionState.value}",
                        )
                        results[type] = disconnectedSkipResult()
                        break
                    }
                } catch (e: Exception) {
                    AppLogger.e(TAG, "autoSyncByType error for ${type.key}", e)
                    results[type] = SyncResult(false, 0, e.message)
                }
            }
            AppLogger.i(
                TAG,
                "autoSyncAll done: ${results.size} types processed, ${formatSyncResultsForLog(results)}",
            )
            return results
        } finally {
            _isSyncing.value = false
            lock.unlock()
        }
    }

    companion object {
        private const val TAG = "SyncCoordinator"
    }
}
