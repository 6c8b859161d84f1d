/*
 * Keeps the ring's BLE link alive by watching the client's connection state and running a retry
 * loop with growing delays. start() launches a collector that reacts to Connected, Disconnected
 * and Failed. While a sport session is active, reconnect work is handed to onSportConnectionEvent
 * instead of the local loop. Each pass of the loop in scheduleReconnect checks that the app is in
 * the foreground or that a recent active sport session exists, waits, then calls ensureConnected,
 * which resolves the target, checks Bluetooth and authorization, optionally scans, connects and
 * polls for Connected. onUserDisconnect blocks automatic retries until onUserConnectRequested
 * clears the block.
 */
package com.oblafen.ring.data.ble

import android.bluetooth.BluetoothAdapter
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.DisconnectReason
import com.oblafen.ring.data.ble.sport.SportSessionWakeReason
import com.oblafen.ring.data.local.dao.SportSessionDao
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.user.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

class BleConnectionSupervisor(
    private val userRepository: UserRepository,
    private val deviceRepository: DeviceRepository,
    private val sportSessionDao: SportSessionDao,
    private val isAppForeground: StateFlow<Boolean>,
    private val bleClientProvider: () -> RingBleClient,
    private val scope: CoroutineScope,
    private val dispatcherProvider: DispatcherProvider,
    private val isSportActive: () -> Boolean,
    private val onSportConnectionEvent: (SportSessionWakeReason) -> Unit = {},
    private val macAuthorizationValidator: suspend (String?) -> Boolean = { true },
) {

    private companion object {
        const val TAG = "BleConnectionSupervisor"
        /**
         * Background retries continue only while the latest sport session is active and was
         * updated within 5 minutes (300000 ms) or started within 10 minutes (600000 ms); see
         * canAutoRunInCurrentAppState.
         */
        const val RECENT_ACTIVE_SPORT_UPDATE_MS = 5L * 60L * 1000L
        const val RECENT_ACTIVE_SPORT_START_MS = 10L * 60L * 1000L
        const val FOREGROUND_CONNECTION_PROBE_TIMEOUT_MS = 6_000L
        /**
         * Also used as the deadline for a scan-before-connect inside the retry loop, separate from
         * the 20 s connect wait that follows it.
         */
        const val SCAN_BEFORE_CONNECT_TIMEOUT_MS = 12_000L
        /**
         * Compared after reconnectAttempt has been incremented, so the third pass of the loop (the
         * one that waited 5 s) and every later pass scan before connecting.
         */
        const val SCAN_BEFORE_CONNECT_ATTEMPT = 3
    }

    // region 状态与协程上下文
    private var started = false
    private var observeJob: Job? = null
    private var reconnectJob: Job? = null
    // 重连状态
    private var reconnectAttempt = 0
    // Indexed by reconnectAttempt before the increment, so the passes wait 0, 2, 5, 10, 30 and 60
    // s, and any later pass waits the 120000 ms fallback in scheduleReconnect.
    private val reconnectDelays = listOf(
        0L,
        2_000L,
        5_000L,
        10_000L,
        30_000L,
        60_000L
    )
    // 主动断开自动重连锁
    private var userDisconnected = false
    // Written by caller threads and read inside resolveTargetDeviceId on the io dispatcher; holds
    // the current user id paired with the device the user picked by hand.
    @Volatile
    private var manualConnectTarget: Pair<Long, String>? = null

    // Runs only once until stop() clears started; the flag is checked and set without a lock.
    fun start() {
        if (started) return
        started = true
        observeJob = scope.launch(dispatcherProvider.default) {
            // collectLatest drops the handling of a previous state when a newer one arrives; the
            // branches below do not suspend, so each state is handled in full.
            bleClientProvider().connectionState.collectLatest { state ->
                when (state) {
                    is com.oblafen.ring.data.ble.model.BleConnectionState.Connected -> {
                        // Resets the backoff so a later loss starts again with the zero delay, and
                        // ends any retry loop still running.
                        reconnectAttempt = 0
                        reconnectJob?.cancel()
                        reconnectJob = null
                        if (isSportActive()) {
                            onSportConnectionEvent(SportSessionWakeReason.BLE_CONNECTED)
                        }
                    }

                    is com.oblafen.ring.data.ble.model.BleConnectionState.Disconnected -> {
                        // Either the state's own reason or the flag set by onUserDisconnect counts
                        // as a user disconnect.
                        val byUser =
                            state.reason == DisconnectReason.UserInitiated || userDisconnected
                        if (!byUser) {
                            if (isSportActive()) {
                                AppLogger.d(TAG, "sport reconnect delegated to orchestrator")
                                onSportConnectionEvent(SportSessionWakeReason.BLE_DISCONNECTED)
                            } else {
                                scheduleReconnect("connection_lost")
                            }
                        } else {
                            AppLogger.d(TAG, "auto reconnect skipped: user disconnected")
                        }
                    }

                    is com.oblafen.ring.data.ble.model.BleConnectionState.Failed -> {
                        // Unlike Disconnected, the reason is not checked here. The sport callback
                        // fires whenever sport is active, whatever userDisconnected holds.
                        if (!userDisconnected && !isSportActive()) {
                            scheduleReconnect("connection_failed")
                        } else if (isSportActive()) {
                            AppLogger.d(TAG, "sport reconnect delegated to orchestrator")
                            onSportConnectionEvent(SportSessionWakeReason.BLE_DISCONNECTED)
                        }
                    }

                    else -> Unit
                }
            }
        }

        // The first attempt on start; with sport active the orchestrator is expected to drive
        // connection instead.
        if (isSportActive()) {
            AppLogger.d(TAG, "sport reconnect startup delegated to orchestrator")
            return
        }
        scheduleReconnect("supervisor_start")
    }

    // Clearing started also ends a running loop at its next while check. userDisconnected and
    // reconnectAttempt are left as they are.
    fun stop() {
        started = false
        observeJob?.cancel()
        observeJob = null
        reconnectJob?.cancel()
        reconnectJob = null
    }

    // Clears the manual target and blocks both scheduleReconnect and the disconnect handler until
    // onUserConnectRequested runs.
    fun onUserDisconnect() {
        manualConnectTarget = null
        userDisconnected = true
        reconnectJob?.cancel()
        reconnectJob = null
    }

    // Sets no target when there is no current user. It only lifts the block and resets the
    // backoff; it does not schedule a reconnect itself.
    fun onUserConnectRequested(deviceId: String) {
        manualConnectTarget = userRepository.currentUser.value?.userId?.let { it to deviceId }
        userDisconnected = false
        reconnectAttempt = 0
    }

    // When sport is not active, start() already schedules "supervisor_start", so the
    // scheduleReconnect below returns because a job is active. With sport active, start() returns
    // early and this call launches the loop.
    fun requestReconnect(reason: String) {
        if (userDisconnected) {
            AppLogger.d(TAG, "sport reconnect skipped: user disconnected, reason=$reason")
            return
        }
        if (!started) {
            AppLogger.i(TAG, "sport reconnect starts supervisor: reason=$reason")
            start()
            if (!userDisconnected) {
                scheduleReconnect(reason)
            }
            return
        }
        if (reconnectJob?.isActive == true) {
            AppLogger.d(TAG, "sport reconnect already running: reason=$reason")
            return
        }
        AppLogger.i(TAG, "sport reconnect requested: reason=$reason")
        scheduleReconnect(reason)
    }

    // Ignored before start() and during sport. Otherwise it checks a Connected state that may be
    // stale after time in the background, or schedules a retry for idle and failed links.
    fun onAppForeground() {
        if (!started) {
            AppLogger.d(TAG, "app foreground reconnect skipped: supervisor not started")
            return
        }
        if (isSportActive()) {
            AppLogger.d(TAG, "sport foreground reconnect delegated to orchestrator")
            return
        }
        val client = bleClientProvider()
        val state = client.connectionState.value
        // The cached Connected value is re-read from the SDK; if the refresh reports another
        // state, the branches below handle that state instead.
        val connectedState = if (state is com.oblafen.ring.data.ble.model.BleConnectionState.Connected) {
            client.connectionController.refreshSdkConnectionState("app_foreground_connected")
        } else {
            state
        }
        when (connectedState) {
            is com.oblafen.ring.data.ble.model.BleConnectionState.Connected -> {
                reconnectAttempt = 0
                verifyForegroundConnection(client, connectedState)
            }

            is com.oblafen.ring.data.ble.model.BleConnectionState.Connecting,
            is com.oblafen.ring.data.ble.model.BleConnectionState.Scanning -> {
                AppLogger.d(
                    TAG,
                    "app foreground reconnect skipped: connection already active, state=$connectedState"
                )
            }

            is com.oblafen.ring.data.ble.model.BleConnectionState.Disconnecting -> {
                AppLogger.d(TAG, "app foreground reconnect skipped: disconnecting")
            }

            is com.oblafen.ring.data.ble.model.BleConnectionState.Disconnected -> {
                if (connectedState.reason == DisconnectReason.UserInitiated || userDisconnected) {
                    AppLogger.d(TAG, "app foreground reconnect skipped: user disconnected")
                } else {
                    AppLogger.i(TAG, "app foreground reconnect scheduled: state=$connectedState")
                    scheduleReconnect("app_foreground")
                }
            }

            is com.oblafen.ring.data.ble.model.BleConnectionState.Failed,
            is com.oblafen.ring.data.ble.model.BleConnectionState.Idle -> {
                AppLogger.i(TAG, "app foreground reconnect scheduled: state=$connectedState")
                scheduleReconnect("app_foreground")
            }
        }
    }

    // Runs asynchronously. A device-info read that fails or outlasts 6 s counts as proof that the
    // Connected state is stale.
    private fun verifyForegroundConnection(
        client: RingBleClient,
        connectedState: com.oblafen.ring.data.ble.model.BleConnectionState.Connected,
    ) {
        scope.launch(dispatcherProvider.default) {
            // The app may have gone back to the background, or the user may have disconnected,
            // between onAppForeground and the start of this coroutine.
            if (!isAppForeground.value || userDisconnected) return@launch
            val deviceId = connectedState.device.deviceId
                .ifBlank { client.connectionController.currentDeviceId.orEmpty() }
            AppLogger.d(TAG, "app foreground probe start: device=${AppLogger.maskMac(deviceId)}")
            val probeOk = withTimeoutOrNull(FOREGROUND_CONNECTION_PROBE_TIMEOUT_MS) {
                when (val result = client.readDeviceInfo()) {
                    is Result.Success -> {
                        AppLogger.d(
                            TAG,
                            "app foreground probe success: device=${AppLogger.maskMac(deviceId)}, battery=${result.data.batteryLevel}, model=${result.data.model}"
                        )
                        true
                    }

                    is Result.Failure -> {
                        AppLogger.w(
                            TAG,
                            "app foreground probe failed: device=${AppLogger.maskMac(deviceId)}, error=${result.error}"
                        )
                        false
                    }
                }
            }
            // probeOk is null when withTimeoutOrNull ran out, so a timeout takes the same path as
            // a Failure.
            if (probeOk == true) {
                reconnectAttempt = 0
                AppLogger.d(TAG, "app foreground reconnect skipped: connected probe ok")
                return@launch
            }
            AppLogger.w(TAG, "app foreground connected state is stale, mark disconnected and reconnect")
            // Reported to the controller before the retry loop is launched.
            client.connectionController.markConnectionTimeout("foreground_probe_failed")
            scheduleReconnect("app_foreground_probe_failed")
        }
    }

    // Returns true only when a Connected state is seen. For example, a client in Connecting skips
    // target resolution and waits up to timeoutMs. A Connected state that the SDK refresh
    // contradicts falls through to a full reconnect.
    suspend fun ensureConnected(
        reason: String,
        timeoutMs: Long = 20_000L,
        scanBeforeConnect: Boolean = false,
    ): Boolean {
        val client = bleClientProvider()
        val current = client.connectionState.value
        if (current is com.oblafen.ring.data.ble.model.BleConnectionState.Connected) {
            val refreshedState =
                client.connectionController.refreshSdkConnectionState("ensure_connected_$reason")
            if (refreshedState is com.oblafen.ring.data.ble.model.BleConnectionState.Connected) {
                return true
            }
        }
        // Waits for the attempt already in progress instead of issuing a second connect.
        if (client.connectionState.value is com.oblafen.ring.data.ble.model.BleConnectionState.Connecting) {
            return waitConnected(timeoutMs)
        }
        val targetDeviceId = resolveTargetDeviceId()
        if (targetDeviceId.isNullOrBlank()) {
            AppLogger.w(TAG, "ensureConnected($reason): no target device")
            return false
        }
        if (!isBluetoothEnabled()) {
            AppLogger.w(TAG, "ensureConnected($reason): bluetooth disabled")
            return false
        }
        // The default validator accepts every id.
        if (!macAuthorizationValidator(targetDeviceId)) {
            AppLogger.w(TAG, "ensureConnected($reason): blocked by MAC authorization")
            return false
        }
        val connectTarget =
            if (scanBeforeConnect) {
                // A target that is not found in the scan ends the call with false, without a
                // connect.
                scanForTargetDevice(
                    client = client,
                    target = targetDeviceId,
                    timeoutMs = SCAN_BEFORE_CONNECT_TIMEOUT_MS
                ) ?: return false
            } else {
                targetDeviceId
            }
        AppLogger.i(
            TAG,
            "ensureConnected($reason): connect ${AppLogger.maskMac(connectTarget)}, scanBeforeConnect=$scanBeforeConnect"
        )
        // Stops any running scan before connecting.
        client.scanner.stop()
        client.connectionController.connect(connectTarget)
        return waitConnected(timeoutMs)
    }

    // region 自动重连调度
    @Synchronized
    private fun scheduleReconnect(reason: String) {
        if (!started || userDisconnected) return
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch(dispatcherProvider.default) {
            while (started && !userDisconnected) {
                // Checked before waiting, so a backgrounded app with no recent sport ends the
                // loop. A later foreground or sport request must start a new one.
                if (!canAutoRunInCurrentAppState()) {
                    AppLogger.d(
                        TAG,
                        "auto reconnect paused: app background and no recent active sport"
                    )
                    return@launch
                }
                // Example: with attempt 0 the wait is 0 ms and attempt becomes 1. With attempt 6
                // the index is out of range and the wait is 120000 ms.
                val delayMs =
                    reconnectDelays.getOrElse(reconnectAttempt) { 120_000L }
                reconnectAttempt += 1
                if (delayMs > 0) {
                    delay(delayMs)
                }
                // The app can leave the foreground during a wait of up to two minutes, so the
                // check is repeated before connecting.
                if (!canAutoRunInCurrentAppState()) {
                    AppLogger.d(
                        TAG,
                        "auto reconnect paused after delay: app background and no recent active sport"
                    )
                    return@launch
                }
                val ok = ensureConnected(
                    reason = "auto_$reason",
                    timeoutMs = 20_000L,
                    scanBeforeConnect = reconnectAttempt >= SCAN_BEFORE_CONNECT_ATTEMPT
                )
                // After a failure the loop keeps going with the next, longer delay;
                // reconnectAttempt is reset only on success.
                if (ok) {
                    AppLogger.i(
                        TAG,
                        "auto reconnect success: reason=$reason, attempt=$reconnectAttempt"
                    )
                    reconnectAttempt = 0
                    return@launch
                }
                AppLogger.w(
                    TAG,
                    "auto reconnect failed: reason=$reason, attempt=$reconnectAttempt"
                )
            }
        }
    }

    // Without a foreground app, it needs the current user, a target device and that user's latest
    // session for the device.
    private suspend fun canAutoRunInCurrentAppState(): Boolean {
        if (isAppForeground.value) return true
        val userId = userRepository.getCurrentUser()?.userId ?: return false
        val deviceId = resolveTargetDeviceId() ?: return false
        val session = withContext(dispatcherProvider.io) {
            sportSessionDao.getLatestSession(userId, deviceId)
        } ?: return false
        // Only the literal status "active" qualifies.
        if (session.status != "active") return false
        val now = System.currentTimeMillis()
        // False only when both limits are exceeded. Updated 6 min ago and started 8 min ago gives
        // true; updated 6 min ago and started 12 min ago gives false.
        return !(now - session.updatedAt > RECENT_ACTIVE_SPORT_UPDATE_MS &&
                now - session.startTime > RECENT_ACTIVE_SPORT_START_MS)
    }

    // Polls every 200 ms, so a 20 s timeout is about 100 polls. Disconnected or Failed ends early
    // with false; Connecting, Scanning, Idle and Disconnecting keep waiting.
    private suspend fun waitConnected(timeoutMs: Long): Boolean {
        val client = bleClientProvider()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            when (client.connectionState.value) {
                is com.oblafen.ring.data.ble.model.BleConnectionState.Connected -> return true
                is com.oblafen.ring.data.ble.model.BleConnectionState.Disconnected,
                is com.oblafen.ring.data.ble.model.BleConnectionState.Failed -> return false
                else -> Unit
            }
            delay(200)
        }
        // An attempt still stuck in Connecting at the deadline is reported as a timeout to the
        // controller.
        if (client.connectionState.value is com.oblafen.ring.data.ble.model.BleConnectionState.Connecting) {
            AppLogger.w(TAG, "waitConnected timeout: state still Connecting, mark connection timeout")
            client.connectionController.markConnectionTimeout("supervisor_wait_timeout")
        }
        // Reads the state once more, since it may have changed during the last delay.
        return client.connectionState.value is com.oblafen.ring.data.ble.model.BleConnectionState.Connected
    }

    // Restarts the scanner and checks the scanned list every 500 ms. It returns the first device
    // whose deviceId, mac or advMac matches the target, ignoring case, or null on a start failure
    // or timeout.
    private suspend fun scanForTargetDevice(
        client: RingBleClient,
        target: String,
        timeoutMs: Long,
    ): String? {
        AppLogger.d(
            TAG,
            "scan before connect: target=${AppLogger.maskMac(target)}, timeout=${timeoutMs}ms"
        )
        client.scanner.stop()
        val scanResult = client.scanner.start()
        if (scanResult is Result.Failure) {
            AppLogger.w(TAG, "scan before connect failed to start")
            return null
        }
        try {
            val deadline = System.currentTimeMillis() + timeoutMs
            // Comparing the difference with zero rather than the two times directly gives the same
            // result as now < deadline here.
            while (System.currentTimeMillis() - deadline < 0) {
                val device = client.scannedDevices.value.firstOrNull { device ->
                    device.deviceId.equals(target, ignoreCase = true) ||
                            device.mac.equals(target, ignoreCase = true) ||
                            device.advMac.equals(target, ignoreCase = true)
                }
                if (device != null) {
                    // Prefers mac, then advMac, then deviceId as the address to connect to.
                    val resolvedTarget = device.mac ?: device.advMac ?: device.deviceId
                    AppLogger.d(
                        TAG,
                        "scan before connect found target: name=${device.name}, mac=${
                            AppLogger.maskMac(resolvedTarget)
                        }, rssi=${device.rssi}"
                    )
                    return resolvedTarget
                }
                delay(500)
            }
            AppLogger.w(TAG, "scan before connect target not found: ${AppLogger.maskMac(target)}")
            return null
        } finally {
            // Runs on every exit, including a match, a timeout and a coroutine cancellation, so no
            // scan keeps running after this returns.
            client.scanner.stop()
        }
    }


    // Null when no user is signed in. The SDK's current device, its owner, the saved auto-connect
    // target and the manual target all go to resolveOwnedReconnectTarget.
    private suspend fun resolveTargetDeviceId(): String? {
        val userId = userRepository.getCurrentUser()?.userId
        if (userId == null) {
            return null
        }
        return withContext(dispatcherProvider.io) {
            val currentDeviceId = bleClientProvider().connectionController.currentDeviceId
            val currentOwnerUserId =
                currentDeviceId?.let { deviceRepository.getDevice(it)?.userId }
            val autoConnectDeviceId = deviceRepository.getAutoConnectTarget(userId)?.resolvedDeviceId
            val currentAccount = userRepository.currentUser.value
            // 查询期间账号已切换时放弃结果
            if (currentAccount?.userId != userId) {
                null
            } else {
                resolveOwnedReconnectTarget(
                    userId = userId,
                    sdkDeviceId = currentDeviceId,
                    sdkDeviceOwnerId = currentOwnerUserId,
                    savedTarget = autoConnectDeviceId,
                    manualTarget = manualConnectTarget,
                )
            }
        }
    }

    // Any exception while reading the adapter is treated as Bluetooth being off, as is a device
    // with no adapter.
    fun isBluetoothEnabled(): Boolean {
        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            adapter != null && adapter.isEnabled
        } catch (_: Exception) {
            false
        }
    }
}
