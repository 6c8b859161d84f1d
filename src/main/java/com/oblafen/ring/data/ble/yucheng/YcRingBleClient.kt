/*
 * Adapts the vendor BLE SDK to RingBleClient: it builds the scanner, connection, sync,
 * measurement, ECG and wear-contact components, sends device requests through one shared
 * RingCommandExecutor, and fans the SDK's realtime callback out to them. Each realtime packet
 * reaches the wear monitor first, then sport handling chosen by data type, then measurement and
 * ECG. initialize arranges for connection-scoped state (device info, capability, sport data, wear,
 * measurement and ECG state) to be cleared through the connection observer, so it must run before
 * realtime data is relied on. Sport realtime packets are accepted only while ActiveSportGuard
 * reports an active session.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.core.error.ErrorMapper
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.core.logging.shouldLogRealtimeActivitySample
import com.oblafen.ring.data.ble.observeConnectionScopedState
import com.oblafen.ring.data.ble.command.RingCommandExecutor
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.contract.RingConnectionController
import com.oblafen.ring.data.ble.contract.RingDataSynchronizer
import com.oblafen.ring.data.ble.contract.RingEcgController
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import com.oblafen.ring.data.ble.contract.RingScanner
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.BleDeviceCapability
import com.oblafen.ring.data.ble.model.BleDeviceInfo
import com.oblafen.ring.data.ble.model.BleNowStep
import com.oblafen.ring.data.ble.model.BleRealtimeActivitySummary
import com.oblafen.ring.data.ble.model.BleScanDevice
import com.oblafen.ring.data.ble.model.SportMonitoringHeartbeat
import com.oblafen.ring.data.ble.model.SportRealtimeData
import com.oblafen.ring.data.ble.sport.ActiveSportGuard
import com.oblafen.ring.data.ble.yucheng.commands.YcBloodCalibrationCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcBloodLipidCalibrationCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcBloodSugarCalibrationCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcDeleteHistoryCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcDevicePowerCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcGetBloodPressureCalibrationCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcGetDeviceUserConfigCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcGetNowStepCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcHealthHistoryCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcMeasurementCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcReadDeviceInfoCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcRealDataReportCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcRealUploadSportCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcSettingGoalCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcSettingHandWearCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcSettingHeartMonitorCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcSettingSkinCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcSettingUnitCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcSettingUserInfoCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcSportModeCommand
import com.oblafen.ring.data.ble.yucheng.commands.YcUricAcidCalibrationCommand
import com.yucheng.ycbtsdk.YCBTClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A packet is accepted exactly when a sport session is active.
 */
fun shouldAcceptSportRealtimePacket(activeSport: Boolean): Boolean = activeSport

/**
 * 雨诚 SDK 实现的设备客户端
 * 核心理念：封装 YCBTSDK，提供标准 Kotlin 协程和 Flow 接口
 * 回调转 Flow，扫描/连接状态、测量状态均为 StateFlow
 *
 * 持有所有雨诚控制器实例并实现 [RingBleClient] 接口。
 * 通过 [scanner]、[connectionController]、[dataSynchronizer]、
 * [measurementController]、[ecgController] 分别暴露各能力域控制器。
 */
class YcRingBleClient(
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
    private val activeSportGuard: ActiveSportGuard,
) : RingBleClient {

    companion object {
        private const val TAG = "YcRingBleClient"
    }

    /**
     * Only one auto-reconnect job exists; startAutoReconnect cancels the previous one before
     * launching a new one.
     */
    private var autoReconnectJob: Job? = null
    /**
     * Numbers Real_UploadSport packets for log sampling; only enabling uploads in
     * setRealUploadSport resets it.
     */
    private var realUploadSportLogCount = 0
    /**
     * Numbers sport realtime packets for log sampling; reset by startSport and
     * clearSportRealtimeData.
     */
    private var sportRealtimeLogCount = 0
    /**
     * Keeps a second initialize call from starting another connection observer.
     */
    private var wearContactConnectionJob: Job? = null

    private val ycScanner = YcScanner(dispatcherProvider, scope)
    private val ycConnection = YcConnectionController(dispatcherProvider, scope)
    /**
     * The synchroniser reaches the device only through these two lambdas, which run history
     * commands through this client's executor.
     */
    private val ycSync = YcDataSynchronizer(
        historyQuery = { dataType, dataName -> queryHealthHistory(dataType, dataName) },
        historyDelete = { dataType, dataName -> deleteHealthHistory(dataType, dataName) },
    )

    /**
     * The controllers below read this while the client is constructed, so the lazy value is
     * created during construction.
     */
    override val commandExecutor: RingCommandExecutor by lazy {
        RingCommandExecutor(
            dispatcherProvider = dispatcherProvider,
            activeSportGuard = activeSportGuard,
        )
    }
    // wearContact 构造注入给 measurement/ecg，设备断开时随 ycConnection.state 自动清零。
    internal val ycWearContact = YcWearContactMonitor()
    /**
     * Measurement and ECG share the connection controller, the executor and the wear monitor with
     * this client.
     */
    internal val ycMeasurement = YcMeasurementController(scope, ycConnection, commandExecutor, dispatcherProvider, wearContactMonitor = ycWearContact)
    internal val ycEcg = YcEcgController(scope, ycConnection, commandExecutor, dispatcherProvider, wearContactMonitor = ycWearContact)

    private val _deviceInfo = MutableStateFlow<BleDeviceInfo?>(null)
    override val deviceInfo: StateFlow<BleDeviceInfo?> = _deviceInfo.asStateFlow()

    private val _capability = MutableStateFlow<BleDeviceCapability?>(null)
    override val capability: StateFlow<BleDeviceCapability?> = _capability.asStateFlow()

    private val _sportRealtimeData = MutableStateFlow<SportRealtimeData?>(null)
    override val sportRealtimeData: StateFlow<SportRealtimeData?> = _sportRealtimeData.asStateFlow()
    /**
     * Serialises sport packet handling with clearSportRealtimeData, so a clear cannot interleave
     * with the active check and data write of a single packet.
     */
    private val sportRealtimePacketLock = Any()

    /**
     * tryEmit never suspends; once 64 items are buffered behind a slow collector, further
     * heartbeats are dropped.
     */
    private val _sportMonitoringHeartbeats = MutableSharedFlow<SportMonitoringHeartbeat>(extraBufferCapacity = 64)
    override val sportMonitoringHeartbeats: SharedFlow<SportMonitoringHeartbeat> = _sportMonitoringHeartbeats.asSharedFlow()

    private val _realUploadSportDebugLogs = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * Not part of RingBleClient; carries every Real_UploadSport message text, including the raw
     * map.
     */
    val realUploadSportDebugLogs: SharedFlow<String> = _realUploadSportDebugLogs.asSharedFlow()

    /**
     * Smaller buffer of 16; a summary emitted while it is full behind a slow collector is dropped.
     */
    private val _realtimeActivitySummaries = MutableSharedFlow<BleRealtimeActivitySummary>(extraBufferCapacity = 16)
    override val realtimeActivitySummaries: SharedFlow<BleRealtimeActivitySummary> = _realtimeActivitySummaries.asSharedFlow()

    override val connectionState: StateFlow<BleConnectionState> = ycConnection.state

    override val scannedDevices: StateFlow<List<BleScanDevice>> = ycScanner.devices

    override val scanner: RingScanner = ycScanner

    override val connectionController: RingConnectionController = ycConnection

    override val dataSynchronizer: RingDataSynchronizer = ycSync

    override val measurementController: RingMeasurementController = ycMeasurement

    override val ecgController: RingEcgController = ycEcg

    /**
     * Forwards to the connection controller so a later connect for this id can use the scanned
     * name.
     */
    fun rememberScannedDeviceName(deviceId: String, name: String?) {
        ycConnection.rememberDeviceName(deviceId, name)
    }

    /**
     * 启动自动重连流程
     * @param targetMacs 需要监听的设备 MAC 列表（不区分大小写）
     */
    fun startAutoReconnect(targetMacs: List<String>) {
        if (targetMacs.isEmpty()) {
            AppLogger.d(TAG, "auto reconnect: no target macs, skip")
            return
        }

        // 检查是否已经连接了对应的设备
        val currentState = connectionState.value
        // Already connected or connecting means nothing to do, and no scan is started.
        if (currentState is BleConnectionState.Connected) {
            AppLogger.d(TAG, "auto reconnect: client already connected to ${AppLogger.maskMac(currentState.device.deviceId)}, skip")
            return
        }

        if (currentState is BleConnectionState.Connecting) {
            AppLogger.d(TAG, "auto reconnect: client is already connecting to ${AppLogger.maskMac(currentState.deviceId)}, skip")
            return
        }

        // Cancels any earlier reconnect job before launching the new one.
        stopAutoReconnect()
        AppLogger.i(TAG, "auto reconnect started, targets=${targetMacs.size}")

        // Polls the scanned list once a second for up to 30 s; a device matches when its mac, or
        // its deviceId if mac is null, equals one of the targets ignoring case.
        autoReconnectJob = scope.launch(dispatcherProvider.default) {
            try {
                // 先开始扫描
                scanner.start()

                val startTime = System.currentTimeMillis()
                val scanTimeoutMs = 30_000L

                // 监听扫描结果，寻找目标设备
                while (System.currentTimeMillis() - startTime < scanTimeoutMs) {
                    val devices = scannedDevices.value
                    val targetDevice = devices.firstOrNull { device ->
                        val deviceMac = device.mac ?: device.deviceId
                        targetMacs.any { targetMac -> targetMac.equals(deviceMac, ignoreCase = true) }
                    }

                    if (targetDevice != null) {
                        // 扫描到了自己的设备
                        // 双重检查：如果扫描过程中连接已被其他流程建立或正在建立，则直接跳过
                        val latestState = connectionState.value
                        // The connection state is read again because it can change while the loop
                        // waits between polls.
                        if (latestState is BleConnectionState.Connected || latestState is BleConnectionState.Connecting) {
                            AppLogger.d(TAG, "auto reconnect: connection became active during scan, stop without reconnecting")
                            scanner.stop()
                            return@launch
                        }

                        AppLogger.i(TAG, "auto reconnect: found target device ${targetDevice.name} (${AppLogger.maskMac(targetDevice.mac)}), connecting...")
                        // The scanned name is handed over before connecting, so it is known for
                        // this device id when the connection starts.
                        rememberScannedDeviceName(targetDevice.deviceId, targetDevice.name)

                        // 停止扫描并发起连接
                        scanner.stop()
                        connectionController.connect(targetDevice.deviceId)
                        return@launch
                    }

                    delay(1000L)
                }

                AppLogger.i(TAG, "auto reconnect: no target device found in 30s, stopping scan")
                scanner.stop()
            } catch (e: Exception) {
                // Exceptions from scanning or connecting are logged and end the job.
                AppLogger.e(TAG, "auto reconnect error", e)
            }
        }
    }

    /**
     * A no-op when no reconnect job exists.
     */
    fun stopAutoReconnect() {
        autoReconnectJob?.cancel()
        autoReconnectJob = null
    }

    /**
     * Can be called more than once: the connection observer starts only on the first call, while
     * the realtime callback is registered again on every call.
     */
    fun initialize() {
        ycConnection.initialize()
        ycMeasurement.initialize()
        commandExecutor.initialize(scope)
        registerRealDataCallback()
        if (wearContactConnectionJob == null) {
            wearContactConnectionJob = scope.launch {
                // The block resets wear, measurement and ECG state before clearing sport data and,
                // through onDeviceDisconnected, device info and capability.
                observeConnectionScopedState(connectionState) {
                    // 连接结束时清空与本次连接相关的状态
                    ycWearContact.reset()
                    ycMeasurement.reset()
                    ycEcg.reset()
                    _sportRealtimeData.value = null
                    onDeviceDisconnected()
                }
            }
        }
        AppLogger.i(TAG, "YcRingBleClient initialized")
    }

    private fun registerRealDataCallback() {
        try {
            // The single realtime entry point: the wear monitor sees every packet first, data
            // types 1536 and 1549 also go to sport handling, and every packet then reaches
            // measurement and ECG.
            YCBTClient.appRegisterRealDataCallBack { dataType, dataMap ->
                ycWearContact.handleRealData(dataType, dataMap)
                when (dataType) {
                    // Real_UploadSport
                    1536 -> logRealUploadSportData(dataMap)
                    // 运动实时数据包
                    1549 -> handleSportRealtimePacket(dataType, dataMap)
                    else -> Unit
                }
                ycMeasurement.handleRealData(dataType, dataMap)
                ycEcg.handleRealData(dataType, dataMap)
            }
            AppLogger.d(TAG, "RealData callback registered in YcRingBleClient")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Register real data callback failed", e)
        }
    }

    /**
     * The active check, heartbeat emit and data write happen under one lock, so once
     * clearSportRealtimeData has run and the session is no longer active, a late packet cannot
     * bring sport data back.
     */
    private fun handleSportRealtimePacket(dataType: Int, dataMap: HashMap<*, *>?) {
        synchronized(sportRealtimePacketLock) {
            if (shouldAcceptSportRealtimePacket(activeSport = activeSportGuard.isActive())) {
                _sportMonitoringHeartbeats.tryEmit(
                    SportMonitoringHeartbeat(
                        dataType = dataType,
                        source = "OGA",
                    ),
                )
                logSportRealData(dataMap, source = "OGA")
            } else {
                AppLogger.d(TAG, "late sport realtime packet ignored: source=OGA")
            }
        }
    }

    /**
     * Nonzero response codes are logged and dropped; successful payloads go to the measurement
     * controller, which looks for a terminal result.
     */
    fun handleDeviceToAppData(responseCode: Int, dataMap: HashMap<*, *>?) {
        if (responseCode != 0) {
            AppLogger.w(TAG, "device-to-app callback failed: responseCode=$responseCode")
            return
        }
        ycMeasurement.handleDeviceToAppData(dataMap)
    }

    private fun logRealUploadSportData(dataMap: HashMap<*, *>?) {
        if (dataMap == null) {
            AppLogger.w(TAG, "Real_UploadSport received: raw=null")
            _realUploadSportDebugLogs.tryEmit("Real_UploadSport: raw=null")
            return
        }
        // Only non-null packets are counted; a null map is reported to the debug flow without a
        // number.
        realUploadSportLogCount += 1

        val sportStep = firstInt(dataMap, "sportStep")
        val sportDistance = firstInt(dataMap, "sportDistance")
        val sportCalorie = firstInt(dataMap, "sportCalorie")
        val message = buildString {
            append("Real_UploadSport received #")
            append(realUploadSportLogCount)
            append(": sportStep=")
            append(sportStep ?: "null")
            append(", sportDistance=")
            append(sportDistance ?: "null")
            append("m, sportCalorie=")
            append(sportCalorie ?: "null")
            append("kcal, raw=")
            append(dataMap)
        }
        // 高频数据只按采样策略写入本地日志，调试流始终推送
        if (shouldLogRealtimeActivitySample(realUploadSportLogCount.toLong())) {
            AppLogger.i(TAG, message)
        }
        _realUploadSportDebugLogs.tryEmit(message)
        // A summary is emitted only when steps, distance and calories are all whole numbers; a
        // partial packet still reaches the debug flow.
        if (sportStep != null && sportDistance != null && sportCalorie != null) {
            _realtimeActivitySummaries.tryEmit(
                BleRealtimeActivitySummary(
                    steps = sportStep,
                    distanceMeters = sportDistance,
                    caloriesKcal = sportCalorie,
                ),
            )
        } else {
            AppLogger.w(
                TAG,
                "Real_UploadSport missing required fields, skip summary emit: raw=$dataMap",
            )
        }
    }

    /**
     * Each packet replaces the latest sport snapshot; a field stays null when none of its alias
     * keys holds a whole number.
     */
    private fun logSportRealData(dataMap: HashMap<*, *>?, source: String) {
        if (dataMap == null) return
        val data = SportRealtimeData(
            heartRate = firstInt(dataMap, "heartRate", "heart", "hr"),
            steps = firstInt(dataMap, "realSteps", "realStep", "steps", "step"),
            calories = firstInt(dataMap, "realCalories", "realCalorie", "calories", "calorie", "kcal"),
            distance = firstInt(dataMap, "realDistance", "distance", "dist"),
            sportSteps = firstInt(dataMap, "sportsRealSteps", "sportRealSteps", "sportSteps", "sportStep"),
            sportCalories = firstInt(dataMap, "sportsRealCalories", "sportRealCalories", "sportCalories", "sportCalorie"),
            sportDistance = firstInt(dataMap, "sportsRealDistance", "sportRealDistance", "sportDistance", "sportDist"),
            recordTime = firstInt(dataMap, "recordTime", "time", "duration"),
        )
        _sportRealtimeData.value = data

        sportRealtimeLogCount += 1
        // Logs packets 1, 2 and 3 and then only every tenth, 10, 20, 30 and so on; the snapshot
        // above is updated for every packet either way.
        if (sportRealtimeLogCount > 3 && sportRealtimeLogCount % 10 != 0) {
            return
        }
        AppLogger.i(
            TAG,
            "sport realtime received[$source] #$sportRealtimeLogCount: steps=${data.displaySteps}, cal=${data.displayCalories}, distance=${data.displayDistance}, hr=${data.heartRate}, recordTime=${data.recordTime}, rawMotion=${sportRawMotionSnapshot(dataMap)}, rawKeys=${dataMap.keys}",
        )

        if (!data.hasMotionValue()) {
            AppLogger.w(TAG, "sport realtime[$source] has no motion value, raw=$dataMap")
        }
    }

    /**
     * Doubles are truncated toward zero, and strings must be whole numbers, so "12.5" gives null.
     */
    private fun asIntOrNull(value: Any?): Int? {
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    /**
     * Two passes: every key by exact match first, then every key ignoring case. With keys
     * ("heartRate", "hr") and a map holding only "HR" = 80, the first pass finds nothing and the
     * second returns 80.
     */
    private fun firstInt(dataMap: HashMap<*, *>, vararg keys: String): Int? {
        for (key in keys) {
            asIntOrNull(dataMap[key])?.let { return it }
        }
        for (key in keys) {
            val value = dataMap.entries.firstOrNull { it.key?.toString()?.equals(key, ignoreCase = true) == true }?.value
            asIntOrNull(value)?.let { return it }
        }
        return null
    }

    /**
     * Formats each key of interest with firstInt, printing null for a missing or non-integer
     * value.
     */
    private fun sportRawMotionSnapshot(dataMap: HashMap<*, *>): String {
        val interestKeys = listOf(
            "realSteps", "sportsRealSteps", "sportStep",
            "realDistance", "sportsRealDistance", "sportDistance",
            "realCalories", "sportsRealCalories", "sportCalorie",
            "recordTime",
        )
        return interestKeys.joinToString(prefix = "{", postfix = "}") { key ->
            "$key=${firstInt(dataMap, key)}"
        }
    }

    // ===== 设备信息与能力管理 =====

    /**
     * 设备连接成功后初始化，加载设备信息
     */
    fun onDeviceConnected(device: BleDeviceInfo) {
        // Registers the realtime callback again, then reads device info on the io dispatcher; when
        // the read fails, the device passed in is kept as the device info.
        registerRealDataCallback()
        scope.launch(dispatcherProvider.io) {
            val result = readDeviceInfo()
            if (result is Result.Success) {
                _deviceInfo.value = result.data
                AppLogger.i(TAG, "device info loaded: model=${result.data.model}, fw=${result.data.firmwareVersion}, battery=${result.data.batteryLevel}")
            } else if (result is Result.Failure) {
                // 读取失败时使用基础信息
                _deviceInfo.value = device
                AppLogger.w(TAG, "read device info failed: ${result.error}")
            }
        }
    }

    /**
     * 设备断开连接时调用
     */
    fun onDeviceDisconnected() {
        // Clears the cached info and capability, so readCapability returns DeviceNotFound until
        // updateCapability runs again.
        _deviceInfo.value = null
        _capability.value = null
    }

    /**
     * 设置设备能力快照
     */
    fun updateCapability(cap: BleDeviceCapability) {
        _capability.value = cap
    }

    // ===== 实现 RingBleClient 接口的方法 =====

    override suspend fun readDeviceInfo(): Result<BleDeviceInfo> {
        // Uses the current connection's device id, empty when none is known; each RingResult case
        // is mapped to its own error.
        val deviceId = getCurrentDeviceId()
        val command = YcReadDeviceInfoCommand(deviceId, dispatcherProvider)

        return when (val result = commandExecutor.execute(command)) {
            is RingResult.Success -> Result.success(result.data)
            is RingResult.Failed -> Result.Failure(ErrorMapper.fromSdkError(result.code ?: -1, result.message))
            is RingResult.Timeout -> Result.Failure(ErrorMapper.fromSdkError(-1, "readDeviceInfo timeout"))
            is RingResult.Disconnected -> Result.Failure(AppError.DeviceNotFound)
            is RingResult.Busy -> Result.Failure(ErrorMapper.fromSdkError(-2, "device busy"))
            is RingResult.Cancelled -> Result.Failure(ErrorMapper.fromSdkError(-3, "cancelled"))
        }
    }

    /**
     * No device request is made: the snapshot cached by updateCapability is returned, or
     * DeviceNotFound when none is cached.
     */
    override suspend fun readCapability(): Result<BleDeviceCapability> {
        // 直接返回缓存的能力快照
        return _capability.value?.let { Result.success(it) }
            ?: Result.Failure(AppError.DeviceNotFound)
    }

    /**
     * Performs a full device-info read on each call; a missing battery level becomes an SDK error
     * with code -1.
     */
    override suspend fun readBattery(): Result<Int> {
        return when (val result = readDeviceInfo()) {
            is Result.Success -> {
                result.data.batteryLevel?.let { Result.success(it) }
                    ?: Result.Failure(ErrorMapper.fromSdkError(-1, "battery level not available"))
            }
            is Result.Failure -> Result.Failure(result.error)
        }
    }

    private fun getCurrentDeviceId(): String {
        return ycConnection.currentDeviceId ?: ""
    }

    /**
     * Also serves as the synchroniser's history query lambda.
     */
    override suspend fun queryHealthHistory(dataType: Int, dataName: String): RingResult<HashMap<*, *>> {
        val deviceId = getCurrentDeviceId()
        val command = YcHealthHistoryCommand(dataType, dataName, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun calibrateBloodSugar(intPart: Int, decPart: Int, calType: Int, calTypeName: String): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcBloodSugarCalibrationCommand(intPart, decPart, calType, calTypeName, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    /**
     * Also serves as the synchroniser's history delete lambda.
     */
    suspend fun deleteHealthHistory(dataType: Int, dataName: String): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcDeleteHistoryCommand(dataType, dataName, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    suspend fun controlMeasurement(start: Boolean, measurementType: Int, measurementName: String): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        // start true sends action 1 and false sends action 0, the same values the measurement
        // controller uses for start and stop.
        val cmdRunnerType = if (start) 1 else 0
        val command = YcMeasurementCommand(cmdRunnerType, measurementType, measurementName, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    /**
     * Unlike the SDK callback, this path skips the wear monitor and sport handling.
     */
    fun dispatchRealData(dataType: Int, dataMap: HashMap<*, *>?) {
        ycMeasurement.handleRealData(dataType, dataMap)
        ycEcg.handleRealData(dataType, dataMap)
    }

    // ===== 运动控制 =====

    override suspend fun startSport(sportType: Int, sportName: String, sessionId: String?): RingResult<Boolean> {
        // Counter and last snapshot are reset before the start command, so data from an earlier
        // session does not carry over.
        sportRealtimeLogCount = 0
        _sportRealtimeData.value = null
        val deviceId = getCurrentDeviceId()
        // The four sport commands differ only in the first two integers: 1,1 start, 0,2 pause, 0,4
        // resume, 0,0 stop.
        val command = YcSportModeCommand(
            1, 1,
            sportType, sportName, deviceId, sessionId, dispatcherProvider
        )
        return commandExecutor.execute(command)
    }

    override suspend fun pauseSport(sportType: Int, sportName: String, sessionId: String?): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcSportModeCommand(
            0, 2,
            sportType, sportName, deviceId, sessionId, dispatcherProvider
        )
        return commandExecutor.execute(command)
    }

    override suspend fun resumeSport(sportType: Int, sportName: String, sessionId: String?): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcSportModeCommand(
            0, 4,
            sportType, sportName, deviceId, sessionId, dispatcherProvider
        )
        return commandExecutor.execute(command)
    }

    override suspend fun stopSport(sportType: Int, sportName: String, sessionId: String?): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcSportModeCommand(
            0, 0,
            sportType, sportName, deviceId, sessionId, dispatcherProvider
        )
        return commandExecutor.execute(command)
    }

    override suspend fun requestSportRealtimeReport(): RingResult<Boolean> {
        // The realtime callback is registered again before asking the ring to report.
        registerRealDataCallback()
        val deviceId = getCurrentDeviceId()
        val command = YcRealDataReportCommand(deviceId, true, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun releaseSportRealtimeReport(): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcRealDataReportCommand(deviceId, false, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    suspend fun setRealUploadSport(enabled: Boolean): RingResult<Boolean> {
        registerRealDataCallback()
        // Only enabling resets the counter; disabling keeps it.
        if (enabled) realUploadSportLogCount = 0
        val deviceId = getCurrentDeviceId()
        val command = YcRealUploadSportCommand(enabled, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    /**
     * Same as setRealUploadSport, under a second name.
     */
    suspend fun setDebugRealUploadSport(enabled: Boolean): RingResult<Boolean> = setRealUploadSport(enabled)

    override fun clearSportRealtimeData() {
        // Takes the same lock as sport packet handling, so the reset cannot land between a
        // packet's active check and its data write.
        synchronized(sportRealtimePacketLock) {
            sportRealtimeLogCount = 0
            _sportRealtimeData.value = null
        }
        AppLogger.d(TAG, "sport realtime data cleared")
    }

    // ===== 设备初始化命令 =====

    override suspend fun settingUserInfo(height: Int, weight: Int, sex: Int, age: Int): RingResult<Boolean> {
        // 入口预拦截超出设备可接受范围的参数：height∉[50,256) / weight∉[10,256) / sex∉{0,1} / age∉[1,151)
        if (height !in 50..255 || weight !in 10..255 || sex !in 0..1 || age !in 1..150) {
            AppLogger.w(TAG, "settingUserInfo rejected invalid values: height=$height, weight=$weight, sex=$sex, age=$age")
            // Returns a non-retryable failure without queueing any command.
            return RingResult.Failed.error("用户信息参数超出设备可接受范围", retryable = false)
        }
        val deviceId = getCurrentDeviceId()
        AppLogger.i(TAG, "settingUserInfo enqueue: deviceId=${AppLogger.maskMac(deviceId)}, height=$height, weight=$weight, sex=$sex, age=$age")
        val command = YcSettingUserInfoCommand(height, weight, sex, age, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun settingSkin(skinColor: Int): RingResult<Boolean> {
        // 只接受 skinColor ∈ [0,7)（即 0..6），超出范围在入口预拦截。
        if (skinColor !in 0..6) {
            AppLogger.w(TAG, "settingSkin rejected invalid value: skinColor=$skinColor")
            // Same early rejection as settingUserInfo: nothing is sent to the device.
            return RingResult.Failed.error("肤色参数超出设备可接受范围", retryable = false)
        }
        val deviceId = getCurrentDeviceId()
        AppLogger.i(TAG, "settingSkin enqueue: deviceId=${AppLogger.maskMac(deviceId)}, skinColor=$skinColor")
        val command = YcSettingSkinCommand(skinColor, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun settingHandWear(leftOrRight: Int): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcSettingHandWearCommand(leftOrRight, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun settingGoal(
        goalType: Int, target: Int, hour: Int, minute: Int, goalName: String,
    ): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcSettingGoalCommand(goalType, target, hour, minute, goalName, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun calibrateBloodPressure(sbp: Int, dbp: Int): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcBloodCalibrationCommand(sbp, dbp, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun calibrateBloodLipid(valueMmol: Double): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        return commandExecutor.execute(YcBloodLipidCalibrationCommand(valueMmol, deviceId, dispatcherProvider))
    }

    override suspend fun calibrateUricAcid(valueUmol: Int): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        return commandExecutor.execute(YcUricAcidCalibrationCommand(valueUmol, deviceId, dispatcherProvider))
    }

    override suspend fun settingHeartMonitor(mode: Int, intervalTime: Int): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcSettingHeartMonitorCommand(mode, intervalTime, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun settingUnit(
        distanceUnit: Int, weightUnit: Int, temperatureUnit: Int, timeFormat: Int, bloodSugarUnit: Int, uricAcidUnit: Int,
    ): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcSettingUnitCommand(distanceUnit, weightUnit, temperatureUnit, timeFormat, bloodSugarUnit, uricAcidUnit, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun getDeviceUserConfig(): RingResult<HashMap<*, *>> {
        val deviceId = getCurrentDeviceId()
        val command = YcGetDeviceUserConfigCommand(deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun getBloodPressureCalibration(): RingResult<HashMap<*, *>> {
        val deviceId = getCurrentDeviceId()
        val command = YcGetBloodPressureCalibrationCommand(deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun getNowStep(): RingResult<BleNowStep> {
        val deviceId = getCurrentDeviceId()
        val command = YcGetNowStepCommand(deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun restartDevice(): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcDevicePowerCommand(YcDevicePowerCommand.Action.RESTART, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }

    override suspend fun restoreFactory(): RingResult<Boolean> {
        val deviceId = getCurrentDeviceId()
        val command = YcDevicePowerCommand(YcDevicePowerCommand.Action.RESTORE_FACTORY, deviceId, dispatcherProvider)
        return commandExecutor.execute(command)
    }
}
