/*
 * Pushes locally saved settings that are flagged as pending to the connected ring over BLE: user
 * profile and skin color, units, health goals and heart monitoring, and blood-pressure and
 * blood-sugar calibration. A flag is cleared only after the ring accepts the matching command.
 * Callers either launch a sync in the injected scope or call the suspend functions directly.
 * syncPendingSettings serializes calls per device id with a mutex, bails out when nothing is
 * pending or a measurement is running, waits for the BLE command queue to go idle, then runs
 * syncOnce with up to three attempts. markAllPendingAfterFactoryReset sets the flags so the next
 * sync resends everything.
 */
package com.oblafen.ring.data.ble

import android.content.Context
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.user.BpCalibrationPreferences
import com.oblafen.ring.data.user.BsCalibrationPreferences
import com.oblafen.ring.data.user.HealthSettingsPreferences
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.domain.user.UserRepository
import com.oblafen.ring.domain.user.UserSkinColor
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 待设备配置同步协调器。
 *
 * 管理需要同步到戒指的配置（用户信息、单位、健康目标、心率自测间隔、校准值等）。
 * 逻辑链：本地保存配置 → BLE 命令发送到戒指 → 等待响应 → 清除 pending flag。
 *
 * 重试策略：按 [RETRY_DELAYS_MS] 的间隔重试。
 * 测量进行中时跳过同步，pending flag 保留。
 * 同一 deviceId 使用 Mutex 串行化多次同步调用。
 */
class DeviceSettingsSyncCoordinator(
    context: Context,
    private val userRepository: UserRepository,
    private val bleClientProvider: () -> RingBleClient,
    private val scope: CoroutineScope,
    private val measurementStateProvider: () -> StateFlow<MeasurementState>? = { null },
    private val cloudProfileSyncer: suspend (UserAccount, String) -> Boolean = { _, _ -> true }
) {
    // These preference stores hold the pending flags and saved values shared with the rest of the
    // app; all are built on the application context.
    private val healthPreferences = HealthSettingsPreferences(context.applicationContext)
    private val bpPreferences = BpCalibrationPreferences(context.applicationContext)
    private val bsPreferences = BsCalibrationPreferences(context.applicationContext)
    private val unitPreferences = UnitSettingsPreferences(context.applicationContext)
    // One Mutex per device id, created on first use and kept in the map for later calls with the
    // same id.
    private val deviceLocks = ConcurrentHashMap<String, Mutex>()

    // The provider is invoked on every access, so a client replaced behind the provider is picked
    // up by the next call.
    private val bleClient: RingBleClient
        get() = bleClientProvider()

    // Fire-and-forget: the Boolean result is only logged, and the caller cannot await it.
    fun schedulePendingSync(deviceId: String, reason: String) {
        scope.launch {
            val result = syncPendingSettings(deviceId, reason)
            logPendingTaskFinished(
                "pending settings task finished: device=${AppLogger.maskMac(deviceId)}, reason=$reason, success=$result",
                result
            )
        }
    }

    fun scheduleCurrentPendingSync(reason: String) {
        scope.launch {
            val result = syncCurrentPendingSettings(reason)
            logPendingTaskFinished(
                "current pending settings task finished: reason=$reason, success=$result",
                result
            )
        }
    }

    // Without a current user nothing is marked and the method returns early.
    suspend fun markAllPendingAfterFactoryReset(deviceId: String) {
        val user = userRepository.getCurrentUser()
        if (user == null) {
            AppLogger.w(TAG, "factory reset pending skipped: no current user")
            return
        }

        userRepository.markPendingDeviceSync()
        unitPreferences.setPendingDeviceSync(true)
        healthPreferences.isPendingDeviceSync = true
        // Calibration flags are set only when a saved value exists; the sync methods clear a flag
        // that has nothing to send anyway.
        val hasBpCalibration = bpPreferences.hasCalibration(user.userId, deviceId)
        if (hasBpCalibration) {
            bpPreferences.setPendingDeviceSync(user.userId, deviceId, true)
        }
        val hasBsCalibration = bsPreferences.hasAnyCalibration(user.userId, deviceId)
        if (hasBsCalibration) {
            bsPreferences.setPendingDeviceSync(user.userId, deviceId, true)
        }
        AppLogger.i(
            TAG,
            "factory reset pending marked: device=${AppLogger.maskMac(deviceId)}, userInfo=true, unit=true, health=true, bp=$hasBpCalibration, bs=$hasBsCalibration"
        )
    }

    // Returns false when a measurement is running, when no device is connected, or when neither
    // deviceId nor MAC is available.
    suspend fun syncCurrentPendingSettings(reason: String): Boolean {
        if (isMeasurementActive("current pending settings[$reason]")) return false
        val connected = bleClient.connectionState.value as? BleConnectionState.Connected ?: return false
        // Falls back to the MAC when deviceId is blank, matching the two ways isConnectedTo
        // accepts a device.
        val targetDeviceId = connected.device.deviceId.ifBlank { connected.device.mac ?: "" }
        if (targetDeviceId.isBlank()) return false
        return syncPendingSettings(targetDeviceId, reason)
    }

    suspend fun syncPendingSettings(deviceId: String, reason: String): Boolean {
        // computeIfAbsent creates the Mutex atomically, so concurrent callers for one id share the
        // same lock and queue behind each other, while different ids run independently.
        val mutex = deviceLocks.computeIfAbsent(deviceId) { Mutex() }
        return mutex.withLock {
            // Nothing pending counts as success, so schedulers log this case as success=true.
            if (!hasPendingSettings(deviceId)) {
                AppLogger.d(TAG, "pending settings skipped: no pending item, reason=$reason")
                return@withLock true
            }
            // A running measurement defers the sync and leaves every pending flag set.
            if (isMeasurementActive("pending settings[$reason]")) return@withLock false

            // Each attempt re-checks the connection and waits for an idle command queue before
            // sending, so a disconnect between retries stops the loop with false.
            repeat(RETRY_DELAYS_MS.size) { index ->
                if (!isConnectedTo(deviceId)) {
                    AppLogger.w(TAG, "pending settings deferred: device disconnected, device=${AppLogger.maskMac(deviceId)}")
                    return@withLock false
                }
                if (!waitForCommandQueueIdle(deviceId, reason)) return@withLock false
                try {
                    // An exception from syncOnce is logged and treated as a failed attempt, which
                    // falls through to the retry delay.
                    if (syncOnce(deviceId)) return@withLock true
                } catch (e: Exception) {
                    AppLogger.e(TAG, "pending settings attempt=${index + 1} failed", e)
                }
                // After a failed third attempt it returns without sleeping, so only the 2 s and 5
                // s delays are ever waited between attempts.
                if (index == RETRY_DELAYS_MS.lastIndex) return@withLock false
                val delayMs = RETRY_DELAYS_MS[index]
                AppLogger.w(TAG, "pending settings retry ${index + 1}/${RETRY_DELAYS_MS.size} after ${delayMs}ms, reason=$reason")
                delay(delayMs)
            }
            false
        }
    }

    // The user and device-scoped calibration flags are checked only when a current user exists;
    // the unit and health flags are global.
    private suspend fun hasPendingSettings(deviceId: String): Boolean {
        val userId = userRepository.getCurrentUser()?.userId
        return userRepository.getCurrentUser()?.pendingDeviceSync == true ||
            unitPreferences.isPendingDeviceSync() ||
            healthPreferences.isPendingDeviceSync ||
            (userId != null && bpPreferences.isPendingDeviceSync(userId, deviceId)) ||
            (userId != null && bsPreferences.isPendingDeviceSync(userId, deviceId))
    }

    /** 等待 BLE 命令队列空闲（最多检查 [IDLE_CHECK_MAX_ATTEMPTS] 次）。间隔 [IDLE_STABLE_MS] 连续两次空闲才放行。 */
    private suspend fun waitForCommandQueueIdle(deviceId: String, reason: String): Boolean {
        // Timing example: if the queue is idle at once, the sync starts after 3 s plus the 1 s
        // stability check, 4 s in total. Each busy check costs 1 s, or 2 s when the first read was
        // idle but the second was not. The wait gives up after 30 checks.
        delay(IDLE_CHECK_INITIAL_DELAY_MS)
        repeat(IDLE_CHECK_MAX_ATTEMPTS) { index ->
            if (!isConnectedTo(deviceId)) {
                AppLogger.w(TAG, "pending settings idle wait cancelled: disconnected, reason=$reason")
                return false
            }
            // 每次循环重新获取 executor。
            val executor = bleClient.commandExecutor
            // The queue counts as idle only when it has no queued commands and nothing executing,
            // and only if this holds again IDLE_STABLE_MS later.
            if (executor.queueSize.value == 0 && !executor.isExecuting.value) {
                delay(IDLE_STABLE_MS)
                if (executor.queueSize.value == 0 && !executor.isExecuting.value) {
                    AppLogger.d(TAG, "pending settings starts after command queue idle: reason=$reason")
                    return true
                }
            }
            AppLogger.d(TAG, "pending settings waits for command queue idle: attempt=${index + 1}, reason=$reason")
            delay(IDLE_CHECK_INTERVAL_MS)
        }
        AppLogger.w(TAG, "pending settings deferred: command queue not idle, reason=$reason")
        return false
    }

    /** 单次同步尝试：依次同步用户信息→单位→健康设置→血压校准→血糖校准。 */
    private suspend fun syncOnce(deviceId: String): Boolean {
        // All five steps run on every attempt even after an earlier one fails, and each returns
        // true when its flag is clear, so a retry resends only items still pending.
        val userSynced = syncPendingUserInfo()
        val unitSynced = syncPendingUnitSettings()
        val healthSynced = syncPendingHealthSettings()
        val bpSynced = syncPendingBpCalibration(deviceId)
        val bsSynced = syncPendingBsCalibration(deviceId)
        return userSynced && unitSynced && healthSynced && bpSynced && bsSynced
    }

    private fun isConnectedTo(deviceId: String): Boolean {
        val state = bleClient.connectionState.value as? BleConnectionState.Connected ?: return false
        // Accepts either the device id or the MAC so ids built by the fallback in
        // syncCurrentPendingSettings still match.
        return state.device.deviceId == deviceId || state.device.mac == deviceId
    }

    /** 测量进行中时暂停同步。 */
    private fun isMeasurementActive(action: String): Boolean {
        // Only the Measuring state blocks syncing; the default provider returns null, so syncing
        // is never blocked.
        val active = (measurementStateProvider()?.value as? MeasurementState.Measuring) ?: return false
        AppLogger.d(TAG, "$action skipped: active measurement type=${active.type}, progress=${active.progress}")
        return true
    }

    /** 用户信息同步逻辑：① 先同步云端 ② 调用 BLE settingUserInfo ③ 调用 settingSkin 同步肤色。
     *  settingUserInfo 写入身高/体重/性别/年龄；settingSkin 单独同步肤色，肤色缺失或无效时使用 2。 */
    private suspend fun syncPendingUserInfo(): Boolean {
        // No current user or no pending flag means there is nothing to send, which counts as
        // success.
        val user = userRepository.getCurrentUser() ?: return true
        if (!user.pendingDeviceSync) return true
        // A missing height, weight, sex or age fails this step on every attempt and keeps the flag
        // until the profile is complete.
        val height = user.height ?: return false
        val weight = user.weight ?: return false
        val sex = user.sex ?: return false
        val age = user.age ?: return false
        val skinColor = user.skinColor?.takeIf { UserSkinColor.isValid(it) } ?: 2

        // The cloud result is only logged; a cloud failure does not stop the BLE commands.
        val cloudSuccess = cloudProfileSyncer(user, "pending_user_info")
        if (!cloudSuccess) {
            AppLogger.w(TAG, "cloud user profile sync failed; continue BLE user info sync")
        }

        // ① 同步身高/体重/性别/年龄
        val userInfoResult = bleClient.settingUserInfo(height, weight, sex, age)
        // Both Success and a true payload are required; a Success carrying false counts as
        // rejection.
        val userInfoAccepted = userInfoResult is RingResult.Success && userInfoResult.data
        if (!userInfoAccepted) {
            AppLogger.w(TAG, "user info sync not accepted; pending flag preserved")
            return false
        }
        // ② 使用独立肤色命令同步肤色
        val skinResult = bleClient.settingSkin(skinColor)
        val skinAccepted = skinResult is RingResult.Success && skinResult.data
        if (!skinAccepted) {
            AppLogger.w(TAG, "skin color sync not accepted; pending flag preserved")
            return false
        }
        // The flag is cleared only after both the user-info and the skin command were accepted, so
        // a skin failure resends the user info too.
        userRepository.clearPendingDeviceSync()
        AppLogger.i(TAG, "user info and skin setting accepted; skinColor=$skinColor, cloudSuccess=$cloudSuccess, pending flag cleared")
        return true
    }

    private suspend fun syncPendingUnitSettings(): Boolean {
        // The unit settings are read fresh from preferences when they are sent, so the ring
        // receives the latest saved values.
        if (!unitPreferences.isPendingDeviceSync()) return true
        val unitSettings = unitPreferences.get()
        val result = bleClient.settingUnit(
            distanceUnit = unitSettings.distanceUnit,
            weightUnit = unitSettings.weightUnit,
            temperatureUnit = unitSettings.temperatureUnit,
            timeFormat = unitSettings.timeFormat,
            bloodSugarUnit = unitSettings.bloodSugarUnit,
            uricAcidUnit = unitSettings.uricAcidUnit
        )
        if (!result.isAccepted()) {
            AppLogger.w(TAG, "unit settings sync failed; pending flag preserved, result=$result")
            return false
        }
        unitPreferences.setPendingDeviceSync(false)
        AppLogger.i(TAG, "unit settings synced; pending flag cleared")
        return true
    }

    private suspend fun syncPendingHealthSettings(): Boolean {
        if (!healthPreferences.isPendingDeviceSync) return true

        // 0 is sent for left-wrist wear and 1 otherwise. The four commands run in order and stop
        // at the first rejection; the flag stays set, so all four are resent next time.
        if (!bleClient.settingHandWear(if (healthPreferences.isWristLeft()) 0 else 1).isAccepted()) return false
        // The goal is stored as display text: "8000 步" parses to 8000, and any unparsable text
        // falls back to 10000.
        val stepGoal = healthPreferences.getStepGoal().replace(" 步", "").toIntOrNull() ?: 10_000
        if (!bleClient.settingGoal(0, stepGoal, 0, 0, "步数").isAccepted()) return false
        // "7 h" parses to 7; anything unparsable becomes 8.
        val sleepGoal = healthPreferences.getSleepGoal().replace(" h", "").toIntOrNull() ?: 8
        if (!bleClient.settingGoal(3, 0, sleepGoal, 0, "睡眠").isAccepted()) return false
        // Parsed minutes are clamped to 1..60: "2 h" gives 120 and is sent as 60, and "15 min"
        // stays 15.
        val intervalMinutes = parseMeasureIntervalMinutes(healthPreferences.getMeasureInterval())
            .coerceIn(1, 60)
        if (!bleClient.settingHeartMonitor(
                mode = if (healthPreferences.isAutoMeasureEnabled()) 1 else 0,
                intervalTime = intervalMinutes
            ).isAccepted()
        ) return false

        healthPreferences.isPendingDeviceSync = false
        AppLogger.i(TAG, "health settings synced; pending flag cleared")
        return true
    }

    private fun RingResult<Boolean>.isAccepted(): Boolean =
        this is RingResult.Success && data

    // Known labels map directly; any other label keeps only its digits, so "45 分钟" gives 45, and a
    // label without digits gives 30.
    private fun parseMeasureIntervalMinutes(interval: String): Int = when (interval) {
        "30 分钟", "30 min" -> 30
        "60 分钟", "1 h" -> 60
        "40 分钟" -> 40
        "50 分钟" -> 50
        "15 min" -> 15
        "2 h" -> 120
        "4 h" -> 240
        "6 h" -> 360
        else -> interval.replace("[^0-9]".toRegex(), "").toIntOrNull() ?: 30
    }

    // A pending flag with no saved value is cleared and counts as success; otherwise the flag is
    // cleared only when the ring accepts the values.
    private suspend fun syncPendingBpCalibration(deviceId: String): Boolean {
        val user = userRepository.getCurrentUser() ?: return true
        if (!bpPreferences.isPendingDeviceSync(user.userId, deviceId)) return true
        val calibration = bpPreferences.get(user.userId, deviceId)
        if (calibration == null) {
            bpPreferences.setPendingDeviceSync(user.userId, deviceId, false)
            AppLogger.d(TAG, "blood-pressure calibration skipped: no saved value; pending flag cleared")
            return true
        }
        val result = bleClient.calibrateBloodPressure(calibration.first, calibration.second)
        val accepted = result is RingResult.Success && result.data
        if (accepted) {
            bpPreferences.setPendingDeviceSync(user.userId, deviceId, false)
            AppLogger.i(TAG, "blood-pressure calibration synced; pending flag cleared")
        }
        return accepted
    }

    private suspend fun syncPendingBsCalibration(deviceId: String): Boolean {
        val user = userRepository.getCurrentUser() ?: return true
        if (!bsPreferences.isPendingDeviceSync(user.userId, deviceId)) return true
        // Only positive values count as saved calibrations.
        val calibrations = bsPreferences.getAll(user.userId, deviceId).filterValues { it > 0f }
        if (calibrations.isEmpty()) {
            bsPreferences.setPendingDeviceSync(user.userId, deviceId, false)
            AppLogger.d(TAG, "blood-sugar calibration skipped: no saved values; pending flag cleared")
            return true
        }

        // Types outside BLOOD_SUGAR_DEVICE_SYNC_TYPES are logged and not sent, yet the flag is
        // still cleared once the supported types are accepted.
        val deviceSyncCalibrations = calibrations.filterKeys { it in BLOOD_SUGAR_DEVICE_SYNC_TYPES }
        val skippedTypes = calibrations.keys - deviceSyncCalibrations.keys
        if (skippedTypes.isNotEmpty()) {
            AppLogger.d(TAG, "blood-sugar calibration device sync skipped types=$skippedTypes")
        }
        if (deviceSyncCalibrations.isEmpty()) {
            bsPreferences.setPendingDeviceSync(user.userId, deviceId, false)
            AppLogger.d(TAG, "blood-sugar calibration skipped: no supported device sync types; pending flag cleared")
            return true
        }

        // Types are sent one by one; the first rejection returns false with the flag kept, so a
        // retry resends the types already accepted.
        deviceSyncCalibrations.forEach { (type, mmolValue) ->
            val value = splitBloodSugar(mmolValue.toDouble())
            val result = bleClient.calibrateBloodSugar(
                intPart = value.first,
                decPart = value.second,
                calType = type,
                calTypeName = bloodSugarTypeName(type)
            )
            if (!result.isAccepted()) {
                AppLogger.w(TAG, "blood-sugar calibration sync failed: type=$type, mmol=$mmolValue, result=$result")
                return false
            }
        }
        bsPreferences.setPendingDeviceSync(user.userId, deviceId, false)
        AppLogger.i(TAG, "blood-sugar calibration synced; pending flag cleared")
        return true
    }

    // Rounds to one decimal and splits the result into integer and tenths: 5.67 → 56.7 → 57 → (5,
    // 7); 6.96 → 69.6 → 70 → (7, 0).
    private fun splitBloodSugar(value: Double): Pair<Int, Int> {
        val v = (value * 10).roundToInt()
        return (v / 10) to (v % 10)
    }

    // Called only from the blood-sugar sync, whose filter lets only types 0 and 1 reach it.
    private fun bloodSugarTypeName(calType: Int): String = when (calType) {
        0 -> "空腹"
        1 -> "早餐后"
        2 -> "午餐前"
        3 -> "午餐后"
        4 -> "晚餐前"
        5 -> "晚餐后"
        else -> "未知"
    }

    // Success is logged at debug level and failure at info level, so deferred syncs show up at the
    // higher level.
    private fun logPendingTaskFinished(message: String, result: Boolean) {
        if (result) AppLogger.d(TAG, message) else AppLogger.i(TAG, message)
    }

    companion object {
        private const val TAG = "DeviceSettingsSync"
        /**
         * The array size sets the attempt count (three); each entry is the wait after that attempt
         * fails.
         */
        private val RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 15_000L)
        /**
         * Upper bound on idle checks in waitForCommandQueueIdle before a sync attempt is deferred.
         */
        private const val IDLE_CHECK_MAX_ATTEMPTS = 30
        /**
         * Paid once per attempt before the first idle check.
         */
        private const val IDLE_CHECK_INITIAL_DELAY_MS = 3_000L
        private const val IDLE_CHECK_INTERVAL_MS = 1_000L
        private const val IDLE_STABLE_MS = 1_000L
        // 仅这些血糖校准类型会写入戒指。
        private val BLOOD_SUGAR_DEVICE_SYNC_TYPES = setOf(0, 1)
    }
}
