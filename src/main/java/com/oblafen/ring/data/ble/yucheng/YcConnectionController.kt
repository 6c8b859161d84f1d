/*
 * Turns connection status codes from the ring's Bluetooth SDK into one observable connection
 * state, and drives connecting, disconnecting and a connection deadline. initialize subscribes to
 * the application's connection-code flow, and every code, whether pushed there or polled through
 * refreshSdkConnectionState, passes through handleStateChange. connect and disconnect set the
 * intent flags first, then publish a state, then call the SDK on the main dispatcher. A 20-second
 * timeout job, shared with enterConnectingState and markConnectionTimeout, ends any Connecting
 * phase that never reaches code 10.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.error.ErrorMapper
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.disconnectAndSettle
import com.oblafen.ring.data.ble.contract.RingConnectionController
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.BleDeviceInfo
import com.oblafen.ring.data.ble.model.DisconnectReason
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleConnectResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * 基于 YCBT SDK 的蓝牙连接控制器。
 *
 * 实现 [RingConnectionController]，管理蓝牙设备的连接、断开和重连。
 *
 * 通过应用层的连接状态流监听 SDK 的连接事件，
 * 通过 [BleConnectionState] 对外暴露连接状态。
 */
class YcConnectionController(
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
) : RingConnectionController {

    private val _state = MutableStateFlow<BleConnectionState>(BleConnectionState.Idle)
    override val state: StateFlow<BleConnectionState> = _state.asStateFlow()

    /**
     * Volatile because it is read from timeout and reconnect coroutines on the default dispatcher
     * as well as from the SDK state handler.
     */
    @Volatile
    private var _currentDeviceId: String? = null
    /**
     * Advertised names keyed by device id, filled by rememberDeviceName and read only when code 10
     * builds the Connected info.
     */
    private val pendingDeviceNames = mutableMapOf<String, String>()
    private var connectionTimeoutJob: Job? = null
    /**
     * The device the running timeout job belongs to, so enterConnectingState can tell whether a
     * live timer already covers the current device.
     */
    private var connectionTimeoutDeviceId: String? = null

    override val currentDeviceId: String?
        get() = _currentDeviceId

    // ── 重连相关状态（断开原因 + 自动重连） ──
    private var reconnectJob: Job? = null
    /**
     * Index into reconnectDelays for the next attempt; it is reset to zero only when code 10
     * arrives.
     */
    private var reconnectAttempts: Int = 0
    /**
     * Backoff per attempt, for example attempt one waits 2000 ms and attempt four waits 30000 ms,
     * and maxReconnectAttempts is therefore 4.
     */
    private val reconnectDelays = listOf(2000L, 5000L, 10000L, 30000L)
    private val maxReconnectAttempts = reconnectDelays.size
    private var isReconnecting: Boolean = false
    /**
     * Set by disconnect before the SDK call so that the following code 3 is reported as
     * UserInitiated; code 3 clears it again.
     */
    private var userInitiatedDisconnect: Boolean = false

    companion object {
        private const val TAG = "YcConnectionController"
        private const val CONNECTION_TIMEOUT_MILLIS = 20_000L
        private const val BLE_STATE_CONNECTING = 5
        private const val BLE_STATE_SERVICE_DISCOVERED = 7
        private const val BLE_STATE_NOTIFY_READY = 8
        private const val BLE_STATE_WRITE_READY = 9
    }

    /**
     * 初始化控制器，订阅 SDK 的连接状态事件流。
     * 应在 Application 初始化完成后调用。
     */
    fun initialize() {
        // 检查 SDK 是否已有绑定设备
        val bindMac = try { YCBTClient.getBindDeviceMac() } catch (e: Exception) { null }
        if (!bindMac.isNullOrEmpty()) {
            AppLogger.d(TAG, "found bound device: ${AppLogger.maskMac(bindMac)}")
        }

        // The default dispatcher keeps the collector off the main thread. collectLatest would
        // cancel a slow handler, but handleStateChange never suspends, so every code is handled in
        // full.
        scope.launch(dispatcherProvider.default) {
            RingApp.instance?.connectStateFlow?.collectLatest { code ->
                handleStateChange(code)
            }
        }
    }

    /**
     * Synchronized because it runs from the flow collector and also from refreshSdkConnectionState
     * on the caller's thread. The nested synchronized timeout helpers take the same reentrant
     * lock.
     */
    @Synchronized
    private fun handleStateChange(code: Int) {
        AppLogger.d(TAG, "state change: code=$code (${getStateName(code)}), isReconnecting=$isReconnecting")

        when (code) {
            1 -> { // TimeOut
                cancelConnectionTimeout()
                isReconnecting = false
                _state.value = BleConnectionState.Disconnected(DisconnectReason.Timeout)
            }
            3 -> { // Disconnect
                cancelConnectionTimeout()
                // Read before the state is overwritten below, because it decides whether this drop
                // counts as a lost connection.
                val wasConnected = _state.value is BleConnectionState.Connected
                // If the ring was connected or a reconnect was already under way, the result is
                // ConnectionLost and isReconnecting stays true. A drop during a first connect
                // gives Unknown, and a drop after disconnect gives UserInitiated.
                if (!userInitiatedDisconnect && (wasConnected || isReconnecting)) {
                    // 已连接后掉线 或 重连中再次掉线 → 标记为重连中
                    isReconnecting = true
                    _state.value = BleConnectionState.Disconnected(DisconnectReason.ConnectionLost)
                } else {
                    // 用户主动断开或此前未连接 → 进入 Disconnected，不再重连
                    isReconnecting = false
                    val reason = if (userInitiatedDisconnect) DisconnectReason.UserInitiated
                                 else DisconnectReason.Unknown
                    _state.value = BleConnectionState.Disconnected(reason)
                    cancelReconnect()
                }
                // Cleared on every code 3, so a later unexpected drop is not mistaken for a user
                // request.
                userInitiatedDisconnect = false
            }
            BLE_STATE_CONNECTING,
            BLE_STATE_SERVICE_DISCOVERED,
            BLE_STATE_NOTIFY_READY,
            BLE_STATE_WRITE_READY -> {
                // Each intermediate code republishes Connecting but keeps an already running timer
                // for the same device. For example, codes 5, 7, 8 and 9 within 20 seconds share
                // one deadline.
                enterConnectingState(_currentDeviceId.orEmpty(), getStateName(code))
            }
            6 -> { // Connected
                enterConnectingState(_currentDeviceId.orEmpty(), "ble_connected")
            }
            // Code 10 is the only code that produces Connected. It clears the retry counter, the
            // timeout and any pending reconnect.
            10 -> { // ReadWriteOK
                // 读写就绪，重置重连计数器
                reconnectAttempts = 0
                isReconnecting = false
                cancelConnectionTimeout()
                cancelReconnect()
                val deviceId = _currentDeviceId.orEmpty()
                // The device id doubles as the MAC address. The name stays null unless
                // rememberDeviceName stored one for this id.
                _state.value = BleConnectionState.Connected(
                    BleDeviceInfo(
                        deviceId = deviceId,
                        name = pendingDeviceNames[deviceId],
                        mac = deviceId,
                    )
                )
            }
            else -> {
                AppLogger.w(TAG, "unhandled state code: $code")
            }
        }
    }

    override suspend fun connect(deviceId: String): Result<Unit> {
        return try {
            // 新建连接前清理状态
            userInitiatedDisconnect = false
            isReconnecting = false
            cancelReconnect()
            _currentDeviceId = deviceId
            _state.value = BleConnectionState.Connecting(deviceId)
            // The deadline starts before the SDK call, so a call that hangs or never reports code
            // 10 still ends in Timeout after 20 seconds.
            scheduleConnectionTimeout(deviceId)
            AppLogger.i(TAG, "connecting to ${AppLogger.maskMac(deviceId)}")

            val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
            val bluetoothDevice = try {
                // getRemoteDevice rejects strings that are not a valid Bluetooth address, and that
                // path reports DeviceNotFound.
                adapter?.getRemoteDevice(deviceId)
            } catch (e: IllegalArgumentException) {
                AppLogger.w(TAG, "invalid device address: $deviceId")
                null
            }

            if (bluetoothDevice != null) {
                withContext(dispatcherProvider.main) {
                    AppLogger.d(TAG, "calling YCBTClient.connectBleDevice, btDevice=${AppLogger.maskMac(bluetoothDevice.address)}")
                    // Success here only means the request was handed to the SDK. Progress arrives
                    // as codes on the application's state flow, and this callback only logs.
                    YCBTClient.connectBleDevice(bluetoothDevice, object : BleConnectResponse {
                        override fun onConnectResponse(code: Int) {
                            AppLogger.d(TAG, "YCBTClient.connectBleDevice callback: code=$code (${getStateName(code)})")
                        }
                    })
                }
                AppLogger.d(TAG, "connectBleDevice returned successfully")
                Result.success(Unit)
            } else {
                AppLogger.e(TAG, "bluetoothDevice is null, deviceId=$deviceId")
                cancelConnectionTimeout()
                _state.value = BleConnectionState.Failed("invalid device address")
                Result.Failure(com.oblafen.ring.core.error.AppError.DeviceNotFound)
            }
        } catch (e: java.util.concurrent.CancellationException) {
            // Cancellation is rethrown so that the calling coroutine is still cancelled rather
            // than receiving a Failure result.
            throw e
        } catch (e: Exception) {
            AppLogger.e(TAG, "connect failed", e)
            cancelConnectionTimeout()
            _state.value = BleConnectionState.Failed(e.message ?: "unknown error")
            Result.Failure(ErrorMapper.fromThrowable(e))
        }
    }

    /**
     * 缓存当前连接目标的广播名称，供服务完成后补全连接信息使用。
     */
    @Synchronized
    fun rememberDeviceName(deviceId: String, name: String?) {
        // Whitespace is trimmed, and a blank id or an empty name is ignored, so an earlier good
        // name is never replaced by an empty one.
        val normalizedName = name?.trim().orEmpty()
        if (deviceId.isNotBlank() && normalizedName.isNotEmpty()) {
            pendingDeviceNames[deviceId] = normalizedName
        }
    }

    override suspend fun disconnect(): Result<Unit> {
        return try {
            userInitiatedDisconnect = true
            isReconnecting = false
            cancelConnectionTimeout()
            cancelReconnect()
            // The SDK's disconnect and its state read are passed in as lambdas, and the state
            // updates are published through publishState.
            disconnectAndSettle(
                deviceId = _currentDeviceId.orEmpty(),
                publishState = { _state.value = it },
                requestDisconnect = {
                    withContext(dispatcherProvider.main) {
                        YCBTClient.disconnectBle()
                    }
                },
                readSdkState = { YCBTClient.connectState() },
            )
            AppLogger.i(TAG, "disconnect initiated")
            Result.success(Unit)
        } catch (e: java.util.concurrent.CancellationException) {
            // Failed is published before rethrowing so that observers do not stay in an
            // intermediate state.
            _state.value = BleConnectionState.Failed("Bluetooth disconnect cancelled")
            throw e
        } catch (e: Exception) {
            _state.value = BleConnectionState.Failed(e.message ?: "Bluetooth disconnect failed")
            AppLogger.e(TAG, "disconnect failed", e)
            Result.Failure(ErrorMapper.fromThrowable(e))
        }
    }

    override suspend fun reconnect(): Result<Unit> {
        // Reuses the last device given to connect. The id is kept after disconnect, so it stays
        // available for reconnect.
        val deviceId = _currentDeviceId ?: return Result.Failure(
            com.oblafen.ring.core.error.AppError.DeviceNotFound
        )
        return connect(deviceId)
    }

    override fun refreshSdkConnectionState(reason: String): BleConnectionState {
        val connectState = try {
            YCBTClient.connectState()
        } catch (e: Exception) {
            AppLogger.e(TAG, "refreshSdkConnectionState($reason) failed", e)
            // If the SDK query throws, the current state is returned without passing anything
            // through handleStateChange.
            return state.value
        }

        AppLogger.d(TAG, "refreshSdkConnectionState[$reason]: code=$connectState (${getStateName(connectState)})")
        // The application gets the polled code first, and the same code is then applied here as if
        // it had arrived through the flow.
        RingApp.instance?.handleSdkConnectionStateSnapshot(connectState, reason)
        handleStateChange(connectState)
        return state.value
    }

    override fun markConnectionTimeout(reason: String) {
        // The current id is used first, and the timeout owner is the fallback. The id is used for
        // logging only.
        val deviceId = _currentDeviceId ?: connectionTimeoutDeviceId.orEmpty()
        AppLogger.w(TAG, "connection timeout: reason=$reason, device=${AppLogger.maskMac(deviceId)}")
        isReconnecting = false
        cancelConnectionTimeout()
        _state.value = BleConnectionState.Disconnected(DisconnectReason.Timeout)
        // The SDK disconnect is launched rather than awaited, so this method can be called from
        // non-suspending code. Its failure is only logged.
        scope.launch(dispatcherProvider.main) {
            try {
                YCBTClient.disconnectBle()
            } catch (error: Exception) {
                AppLogger.e(TAG, "disconnect after connection timeout failed", error)
            }
        }
    }

    private fun tryReconnect() {
        // An attempt is scheduled only while isReconnecting is set and the user has not asked to
        // disconnect.
        if (userInitiatedDisconnect) return
        if (!isReconnecting) return
        if (reconnectAttempts >= maxReconnectAttempts) {
            AppLogger.w(TAG, "max reconnect attempts ($maxReconnectAttempts) reached, stop")
            isReconnecting = false
            return
        }

        val delayMs = reconnectDelays[reconnectAttempts]
        // The counter is incremented before the wait. For example, the first call uses a delay of
        // 2000 ms and leaves the counter at 1, and the fifth call stops.
        reconnectAttempts++
        AppLogger.d(TAG, "schedule reconnect #$reconnectAttempts after ${delayMs}ms")

        // Only one pending attempt exists at a time, and a newer schedule replaces the old one.
        reconnectJob?.cancel()
        reconnectJob = scope.launch(dispatcherProvider.default) {
            kotlinx.coroutines.delay(delayMs)
            val deviceId = _currentDeviceId ?: return@launch
            // Both flags are checked again after the delay, because connect, disconnect or code 10
            // may have changed them while waiting.
            if (userInitiatedDisconnect || !isReconnecting) return@launch

            AppLogger.i(TAG, "reconnecting #$reconnectAttempts, device=${AppLogger.maskMac(deviceId)}")
            _state.value = BleConnectionState.Connecting(deviceId)
            scheduleConnectionTimeout(deviceId)
            try {
                val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
                // An invalid address gives null, and that attempt is skipped silently. The timeout
                // scheduled above then still applies.
                val device = try { adapter?.getRemoteDevice(deviceId) } catch (e: IllegalArgumentException) { null }
                if (device != null) {
                    withContext(dispatcherProvider.main) {
                        YCBTClient.connectBleDevice(device, object : BleConnectResponse {
                            override fun onConnectResponse(code: Int) {
                                AppLogger.d(TAG, "reconnect callback: code=$code")
                            }
                        })
                    }
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "reconnect attempt #$reconnectAttempts failed", e)
            }
        }
    }

    private fun cancelReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    @Synchronized
    private fun scheduleConnectionTimeout(deviceId: String) {
        connectionTimeoutJob?.cancel()
        // The owner is recorded together with the job, so that enterConnectingState and
        // markConnectionTimeout know which device the timer covers.
        connectionTimeoutDeviceId = deviceId
        connectionTimeoutJob = scope.launch(dispatcherProvider.default) {
            kotlinx.coroutines.delay(CONNECTION_TIMEOUT_MILLIS)
            // The timer does nothing if another device has taken over or the state has already
            // left Connecting, for example because of Connected or a Disconnected timeout.
            if (_currentDeviceId != deviceId || _state.value !is BleConnectionState.Connecting) {
                return@launch
            }

            // SDK 已处于 ReadWriteOK 时不判定超时
            if (currentState == 10) {
                return@launch
            }

            markConnectionTimeout("read_write_timeout")
        }
    }

    @Synchronized
    private fun cancelConnectionTimeout() {
        connectionTimeoutJob?.cancel()
        connectionTimeoutJob = null
        connectionTimeoutDeviceId = null
    }

    private fun enterConnectingState(deviceId: String, source: String) {
        _state.value = BleConnectionState.Connecting(deviceId)
        // Without a device id, no timeout can be tied to a device, so only the state is published.
        if (deviceId.isBlank()) return

        // The timer is rescheduled only if none is running for this device, so that repeated
        // progress codes do not keep pushing the deadline back.
        val timeoutAlive = connectionTimeoutJob?.isActive == true && connectionTimeoutDeviceId == deviceId
        if (timeoutAlive) return

        AppLogger.d(TAG, "ensure connection timeout from $source, device=${AppLogger.maskMac(deviceId)}")
        scheduleConnectionTimeout(deviceId)
    }

    /**
     * Only used for log text. Codes outside 1 to 10 are shown with their raw number.
     */
    private fun getStateName(code: Int): String = when (code) {
        1 -> "TimeOut"
        2 -> "NotOpen"
        3 -> "Disconnect"
        4 -> "Disconnecting"
        5 -> "Connecting"
        6 -> "Connected"
        7 -> "ServiceDiscovered"
        8 -> "NotifyReady"
        9 -> "WriteReady"
        10 -> "ReadWriteOK"
        else -> "UNKNOWN($code)"
    }

    /**
     * Returns -1 if there is no application instance or the read throws. A value of -1 never
     * equals 10, so the timeout still fires in that case.
     */
    private val currentState: Int
        get() = try {
            // read actual SDK state from Application's mirror flow
            RingApp.instance?.connectStateFlow?.value ?: -1
        } catch (e: Exception) {
            -1
        }
}
