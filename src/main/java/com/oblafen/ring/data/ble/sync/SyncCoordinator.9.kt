package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.SyncDataType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncCoordinator(
    private val dataPersister: SyncDataPersister?,
    private val connectionState: StateFlow<BleConnectionState>
) {
    /** 按设备划分的同步锁，防止同一设备重入同步 */
    private val syncAllLocks = mutableMapOf<String, Mutex>()
    private val syncAllLocksLock = Mutex()

    /** 是否正在同步 */
    private val _isSyncing = MutableStateFlow(false)

    /**
     * 首页数据是否仍在同步。
     */
    private val _homeDataSyncing = MutableStateFlow(false)

    /**
     * **开屏自动同步：Home-first 顺序**
     *
     * - 先同步首页核心类型（步数 / 实时活动 / 睡眠），再同步其余类型
     * - 被开关过滤的类型记为跳过，不影响其他类型
     * - 首页核心类型全部有结果后立即结束首页数据同步状态
     * - 同一设备已有同步进行时（tryLock 失败）直接跳过
     */
    suspend fun autoSyncHomeFirst(
        userId: Long,
        deviceId: String
    ): Map<SyncDataType, SyncResult> {
        // 运动会话中跳过自动开屏同步
        activeSportSkipResults("autoSyncHomeFirst")?.let { return it }
        // A local copy lets the null check smart-cast for the rest of the method.
        val persister = dataPersister
        if (persister == null) {
            AppLogger.w(TAG, "autoSyncHomeFirst skipped: no dataPersister configured")
            return emptyMap()
        }
        // Mutex 串行化；tryLock 失败直接 skip
        val lock = syncAllLocksLock.withLock {
            // The map is only read or written under syncAllLocksLock, so two callers for one
            // device always get the same Mutex.
            syncAllLocks.getOrPut(deviceId) { Mutex() }
        }
        // tryLock does not suspend, so a second call for the same device returns an empty map at
        // once instead of queueing behind the running sync.
        if (!lock.tryLock()) {
            AppLogger.w(TAG, "autoSyncHomeFirst skipped: sync already in progress for device=$deviceId")
            return emptyMap()
        }
        // Any return inside this try, including the deferred one, still runs the finally block, so
        // both flags are reset and the lock is released.
        return try {
            _isSyncing.value = true
            _homeDataSyncing.value = true
            val results = linkedMapOf<SyncDataType, SyncResult>()

            // 先加载 capability 快照；未就绪则推迟本次同步
            val precomputedCaps = loadCapabilitySnapshotForSync(deviceId, "autoSyncHomeFirst")
                ?: run {
                    AppLogger.w(TAG, "autoSyncHomeFirst deferred: capability snapshot not ready, device=$deviceId")
                    return emptyMap()
                }

            val homeFirstTypes = listOf(
                SyncDataType.STEPS,
                SyncDataType.REALTIME_ACTIVITY,
                SyncDataType.SLEEP
            )
            // homeDataNotified 标记是否已调用 finishHomeDataSync，保证只调用一次
            val homeDataNotified = Ref.BooleanRef()
            fun notifyHomeDataIfReady(
                allDone: Boolean = false
            ) {
                if (homeDataNotified.element) return
                // A type counts once it has any entry in results, including skipped or failed
                // ones, so a filtered home type does not hold back the home notification.
                val primaryResolved = allDone || homeFirstTypes.all { it in results }
                if (!primaryResolved) return
                homeDataNotified.element = true
                finishHomeDataSync(results)
            }
            // Home types go first so their results can end home syncing before the slower types
            // run.
            val allTypesToSync = homeFirstTypes + listOf(
                SyncDataType.HEART_RATE,
                SyncDataType.BLOOD_PRESSURE,
                SyncDataType.PRESSURE,
                SyncDataType.COMPOSITE,
                SyncDataType.SPOT_METRICS
            )

            AppLogger.d(TAG, "autoSyncHomeFirst start: ${allTypesToSync.size} types, device=${AppLogger.maskMac(deviceId)}, user=$userId")

            for (dt in allTypesToSync) {
                val start = System.currentTimeMillis()
                // 阶段 1 前置校验：每个类型前都要判连接——断连后立即停止后续类型
                if (!isConnectedToDevice(deviceId)) {
                    AppLogger.d(
                        TAG,
                        "autoSyncHomeFirst stop before ${dt.key}: device not connected, state=${connectionState.value}"
                    )
                    results[dt] = disconnectedSkipResult()
                    // 断开时若当前是首页核心类型，直接结束首页数据同步
                    notifyHomeDataIfReady(allDone = dt in homeFirstTypes)
                    // Types after the break get no entry in results, so callers see fewer keys
                    // than allTypesToSync.
                    break
                }
                // 阶段 2 开关过滤，传入预先加载的 capability 快照
                val (shouldSync, reason) = shouldAutoSyncTypeWithReason(deviceId, dt, precomputedCaps)
                if (!shouldSync) {
                    results[dt] = SyncResult(success = false, count = 0, errorMessage = reason, wasSkipped = true)
                    AppLogger.d(
                        TAG,
                        "autoSyncHomeFirst ${dt.key}: skipped, reason=$reason (${System.currentTimeMillis() - start}ms)"
                    )
                    // 每个类型结果就绪后立即评估首页回调，不等剩余类型
                    notifyHomeDataIfReady()
                    continue
                }
                val result = autoSyncByType(userId, deviceId, dt, persister)
                results[dt] = result
                // 每个类型结果就绪后立即评估首页回调，不等剩余类型
                notifyHomeDataIfReady()
                AppLogger.d(
                    TAG,
                    "autoSyncHomeFirst ${dt.key}: ${System.currentTimeMillis() - start}ms, ${formatSyncResultForLog(result)}"
                )
            }

            // 循环外兜底：无论核心类型是否全部有结果，都结束首页数据同步（已结束则无操作）
            notifyHomeDataIfReady(allDone = true)
            AppLogger.i(
                TAG,
                "autoSyncHomeFirst done: ${results.size} types processed, ${formatSyncResultsForLog(results)}"
            )
            results
        } finally {
            _isSyncing.value = false
            // This is reset here too, so an exception or early return never leaves home syncing
            // stuck on.
            _homeDataSyncing.value = false
            lock.unlock()
        }
    }

    /**
     * 直接委托给 [shouldAutoSyncTypeWithReason]，只返回 Boolean。
     */
    private suspend fun shouldAutoSyncType(
        deviceId: String,
        dataType: SyncDataType
    ): Boolean = shouldAutoSyncTypeWithReason(deviceId, dataType).first

}
