/*
 * Runs automatic ring data syncs from two triggers inside one parent job: a collector that tries
 * an immediate sync three seconds after each Connected state, and a loop that tries a periodic
 * sync every checkIntervalMs. Both triggers go through tryAutoSync. It skips unless the app is in
 * the foreground, a device with a non-empty id is connected, no sport is active and no sync is
 * already running. It also skips when no user is logged in, and throttles only the connection
 * trigger. It then hands the work to SyncCoordinator and logs per-type results.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.domain.user.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 自动同步调度器
 *
 * 两个同步触发时机：
 * 1. 设备连接成功时（带防频繁保护，默认 1 分钟）
 * 2. 定时器周期同步（默认每 5 分钟一次）
 *
 * 使用 [SyncCoordinator] 执行同步操作，已在同步中时跳过
 */
class AutoSyncScheduler(
    private val syncCoordinator: SyncCoordinator,
    private val connectionState: StateFlow<BleConnectionState>,
    private val isAppForeground: StateFlow<Boolean>,
    private val userRepository: UserRepository,
    private val scope: CoroutineScope,
    private val isSportActive: () -> Boolean,
    /** 定时器间隔，默认 5 分钟 */
    private val checkIntervalMs: Long = 300_000L,
    /** 连接同步防频繁间隔，默认 1 分钟 */
    private val minImmediateSyncIntervalMs: Long = 60_000L,
    /** 同步完成回调 */
    private val onSyncCompleted: suspend (reason: String) -> Unit = {},
) {
    // Parent of both trigger coroutines, so cancelling it stops both; null before start and after
    // stop.
    private var schedulerJob: Job? = null
    // Throttle record for connection-triggered syncs, written only by an attempt that passes every
    // check.
    private var lastImmediateSyncAt: Long = 0L
    private var lastImmediateDeviceId: String? = null

    fun start() {
        // A second start while running does nothing; after stop, start launches a fresh job.
        if (schedulerJob?.isActive == true) {
            AppLogger.d(TAG, "auto sync scheduler already running")
            return
        }
        AppLogger.i(TAG, "auto sync scheduler started, interval=${checkIntervalMs}ms")
        schedulerJob = scope.launch {
            // 连接状态监听（第 1 个触发点：连接时）
            launch {
                // collectLatest cancels the wait or sync still running for the previous state when
                // a new state arrives, so rapid reconnects only sync for the latest Connected
                // value.
                connectionState.collectLatest { state ->
                    AppLogger.d(TAG, "connection state changed: ${state::class.simpleName}")
                    if (state is BleConnectionState.Connected) {
                        AppLogger.d(TAG, "device connected: deviceId=${AppLogger.maskMac(state.device.deviceId)}, mac=${AppLogger.maskMac(state.device.mac)}")
                        // tryAutoSync rereads connectionState.value, so a disconnect during this
                        // wait turns the attempt into a skip.
                        delay(3000)
                        try {
                            tryAutoSync(reason = "connected", immediate = true)
                        } catch (e: Exception) {
                            // Errors are logged rather than rethrown so the collector keeps
                            // receiving states.
                            AppLogger.e(TAG, "auto sync[connected] error", e)
                        }
                    }
                }
            }
            // 定时检查（第 2 个触发点：定时器）
            launch {
                while (true) {
                    // The delay comes first, so the first periodic attempt happens one full
                    // interval after start.
                    delay(checkIntervalMs)
                    try {
                        tryAutoSync(reason = "periodic", immediate = false)
                    } catch (e: Exception) {
                        AppLogger.e(TAG, "auto sync[periodic] error", e)
                    }
                }
            }
        }
    }

    suspend fun stopAndJoin() {
        // The job is captured before stop clears the field, so it can still be awaited until both
        // children finish cancelling.
        val job = schedulerJob
        stop()
        job?.join()
    }

    fun stop() {
        schedulerJob?.cancel()
        schedulerJob = null
        AppLogger.i(TAG, "auto sync scheduler stopped")
    }

    private suspend fun tryAutoSync(reason: String, immediate: Boolean) {
        if (!isAppForeground.value) {
            AppLogger.d(TAG, "skip auto sync[$reason]: app background")
            return
        }

        val state = connectionState.value
        if (state !is BleConnectionState.Connected) {
            AppLogger.d(TAG, "skip auto sync[$reason]: device not connected, state=${state::class.simpleName}")
            return
        }

        val deviceId = state.device.deviceId
        if (deviceId.isEmpty()) {
            AppLogger.w(TAG, "skip auto sync[$reason]: empty deviceId")
            return
        }

        // 检查是否有进行中的运动
        if (isSportActive()) {
            AppLogger.d(TAG, "skip auto sync[$reason]: active sport")
            return
        }

        // 防频繁保护（仅连接时触发）
        val now = System.currentTimeMillis()
        // Only connection syncs for the same device are throttled. With the 60_000 ms default, a
        // reconnect 45_000 ms after the last one is skipped with remaining=15_000. A different
        // deviceId, or any periodic attempt, passes.
        if (immediate && lastImmediateDeviceId == deviceId &&
            now - lastImmediateSyncAt < minImmediateSyncIntervalMs
        ) {
            AppLogger.d(TAG, "skip auto sync[$reason]: too frequent, lastSync=${now - lastImmediateSyncAt}ms ago, remaining=${minImmediateSyncIntervalMs - (now - lastImmediateSyncAt)}ms")
            return
        }

        // 检查是否已在同步中
        if (syncCoordinator.isSyncing.value) {
            AppLogger.d(TAG, "skip auto sync[$reason]: sync already in progress")
            return
        }

        // 获取当前用户
        val currentUser = userRepository.getCurrentUser()
        val userId = currentUser?.userId ?: run {
            AppLogger.d(TAG, "skip auto sync[$reason]: no user logged in")
            return
        }

        // Recorded after all skip checks but before the sync runs, so skipped attempts don't move
        // the window and a failed sync still counts.
        if (immediate) {
            lastImmediateDeviceId = deviceId
            lastImmediateSyncAt = now
        }

        AppLogger.i(TAG, "trigger auto sync[$reason] for device=${AppLogger.maskMac(deviceId)}, user=$userId")

        // 使用 SyncCoordinator 执行统一同步
        val results = syncCoordinator.autoSyncHomeFirst(userId, deviceId)
        // onSyncCompleted fires only when the coordinator returned at least one result, whatever
        // the outcome.
        if (results.isNotEmpty()) {
            // Each result lands in exactly one bucket: skipped takes precedence, then success,
            // else fail.
            val success = results.values.count { it.success && !it.skipped }
            val skipped = results.values.count { it.skipped }
            val fail = results.values.count { !it.success && !it.skipped }
            val successTypes = formatSyncResults(results) { it.success && !it.skipped }
            val skippedTypes = formatSyncResults(results) { it.skipped }
            val failTypes = formatSyncResults(results) { !it.success && !it.skipped }
            AppLogger.i(TAG, "auto sync[$reason] completed: total=${results.size}, success=$success $successTypes, skipped=$skipped $skippedTypes, fail=$fail $failTypes")
            onSyncCompleted(reason)
        }
    }

    /**
     * 格式化同步结果类型列表
     */
    private fun formatSyncResults(
        results: Map<SyncDataType, SyncResult>,
        predicate: (SyncResult) -> Boolean
    ): String {
        // Produces text such as "[key1, key2(error text)]". The error is appended in parentheses
        // only when it is non-blank, and an empty match gives "[]".
        val filtered = results.filterValues(predicate)
        if (filtered.isEmpty()) return "[]"
        return filtered.entries.joinToString(prefix = "[", postfix = "]", separator = ", ") { (type, result) ->
            if (result.error.isNullOrBlank()) type.key else "${type.key}(${result.error})"
        }
    }

    companion object {
        private const val TAG = "AutoSyncScheduler"
    }
}
