/*
 * Keeps the local device record, the cloud upload outbox and the ring's capability set in step
 * with the BLE connection state. updateConnectionState is the entry point and publishes every
 * state to connectionState. On Connected it resolves the MAC, starts a battery poller and launches
 * handleDeviceConnected on an IO coroutine. That coroutine upserts the device, reads SDK info with
 * retries, merges fields from several sources, saves them, queues a cloud update and loads
 * capabilities. On Disconnected or Failed it records the disconnect and stops polling;
 * currentDeviceId is the state the connect and disconnect paths share.
 */
package com.oblafen.ring.data.ble

import com.oblafen.ring.RingApp
import com.oblafen.ring.uploadCloudDeviceInfoIfBound
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.BleDeviceCapability
import com.oblafen.ring.data.ble.model.BleDeviceInfo
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.domain.repository.DeviceCapabilityRepository
import com.oblafen.ring.domain.repository.DeviceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DeviceStatusManager(
    private val deviceRepository: DeviceRepository,
    private val capabilityRepository: DeviceCapabilityRepository,
    private val app: RingApp
) {
    companion object {
        private const val TAG = "DeviceStatusManager"
    }

    /**
     * At most one poller is referenced at a time; startBatteryPolling replaces it and
     * stopBatteryPolling cancels and clears it.
     */
    private var batteryPollerJob: Job? = null
    /**
     * Holds the newest connect-handling coroutine, which is cancelled when another Connected state
     * arrives; cancellation is cooperative, so an older run stops only at its next suspension
     * point.
     */
    private var connectionInfoJob: Job? = null
    /**
     * Set on Connected and read on Disconnected/Failed to pick the record to update; while it is
     * null, disconnect events write nothing.
     */
    private var currentDeviceId: String? = null
    /**
     * Last "from->to" pair that raised a device-changed prompt, so a repeated pair prompts only
     * once; stopAndJoin does not reset it.
     */
    private var lastDeviceChangePromptKey: String? = null

    /**
     * Starts as Idle; the new value is published before any side effect, even when the Connected
     * branch later bails out for lack of a MAC.
     */
    private val _connectionState = MutableStateFlow<BleConnectionState>(BleConnectionState.Idle)
    val connectionState: StateFlow<BleConnectionState> = _connectionState.asStateFlow()

    /**
     * Unlike stopBatteryPolling, this waits for both jobs to finish. Disconnect-recording
     * coroutines are not tracked and are not awaited.
     */
    suspend fun stopAndJoin() {
        connectionInfoJob?.cancelAndJoin()
        connectionInfoJob = null
        batteryPollerJob?.cancelAndJoin()
        batteryPollerJob = null
        currentDeviceId = null
    }

    /**
     * Falls back to 0 when no user is signed in, and that value is then used as the owner id in
     * device rows.
     */
    private suspend fun getUserId(): Long {
        val currentUser = app.userRepository.getCurrentUser()
        return currentUser?.userId ?: 0L
    }

    fun updateConnectionState(state: BleConnectionState) {
        _connectionState.value = state
        when (state) {
            is BleConnectionState.Connected -> {
                // The controller's current id wins over the event's MAC, and an empty event MAC
                // counts as absent. Example: controller id null and device.mac "" give a null mac,
                // so the branch returns.
                val mac = app.bleClient.connectionController.currentDeviceId
                    ?: state.device.mac?.takeIf { it.isNotEmpty() }
                AppLogger.d(TAG, "updateConnectionState: Connected, currentDeviceId=${AppLogger.maskMac(app.bleClient.connectionController.currentDeviceId)}, state.device.mac=${AppLogger.maskMac(state.device.mac)}, resolvedMac=${AppLogger.maskMac(mac)}")
                if (mac.isNullOrEmpty()) {
                    AppLogger.w(TAG, "updateConnectionState: mac is empty, skip handleDeviceConnected")
                    return
                }
                // This must come before startBatteryPolling, which reads currentDeviceId and
                // starts nothing while it is null.
                currentDeviceId = mac
                startBatteryPolling()
                connectionInfoJob?.cancel()
                connectionInfoJob = CoroutineScope(Dispatchers.IO).launch {
                    try {
                        handleDeviceConnected(mac, state.device)
                    } catch (e: Exception) {
                        AppLogger.e(TAG, "handleDeviceConnected error", e)
                    }
                }
            }
            is BleConnectionState.Disconnected, is BleConnectionState.Failed -> {
                // With no remembered device there is nothing to record, and the poller is not
                // stopped either.
                val deviceId = currentDeviceId ?: return
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        deviceRepository.updateDisconnectInfo(
                            deviceId,
                            System.currentTimeMillis(),
                            (state as? BleConnectionState.Disconnected)?.reason?.name
                                ?: "Unknown"
                        )
                        queueCloudDeviceUpdate(deviceId)
                    } catch (e: Exception) {
                        AppLogger.e(TAG, "handleDeviceDisconnected error", e)
                    }
                }
                // These run at once, while the database write is still in flight; the coroutine
                // captured deviceId, so clearing the field does not affect it.
                stopBatteryPolling()
                currentDeviceId = null
            }
            else -> {}
        }
    }

    /**
     * Runs on IO for one connection. The device row must exist before updateDeviceInfo, cloud
     * queueing and the settings sync, which is why the insert or mark-connected step comes first.
     */
    private suspend fun handleDeviceConnected(mac: String, deviceInfo: BleDeviceInfo) {
        val now = System.currentTimeMillis()
        val userId = getUserId()
        AppLogger.d(TAG, "handleDeviceConnected: start, mac=${AppLogger.maskMac(mac)}, userId=$userId")
        // A failed lookup counts as no previous target, so it raises no device-changed prompt.
        val previousAutoTarget = try {
            deviceRepository.getAutoConnectTarget(userId)
        } catch (e: Exception) {
            null
        }
        maybeNotifyDeviceChanged(previousAutoTarget, mac)
        val existingDevice = try {
            deviceRepository.getDevice(mac)
        } catch (e: Exception) {
            null
        }
        
        // Matches a scanned entry on either its deviceId or its mac, ignoring case.
        val scannedMatch = app.bleClient.scannedDevices.value.firstOrNull {
            it.deviceId.equals(mac, ignoreCase = true) || it.mac.equals(mac, ignoreCase = true)
        }
        val nameFromScan = scannedMatch?.name?.takeIf { it.isNotBlank() }
        
        if (existingDevice == null) {
            AppLogger.d(TAG, "handleDeviceConnected: inserting new device to DB, mac=${AppLogger.maskMac(mac)}")
            // For a first-seen device the name is the connection event's non-blank name, falling
            // back to the scanned name.
            val initialDevice = DeviceEntity(
                mac,
                userId,
                mac,
                deviceInfo.name?.takeIf { it.isNotBlank() } ?: nameFromScan,
                deviceInfo.model,
                null,
                deviceInfo.firmwareVersion,
                null,
                deviceInfo.batteryLevel,
                deviceInfo.sdkDeviceId,
                true,
                true,
                now,
                null,
                null,
                null,
                null,
                0,
                now,
                now
            )
            deviceRepository.upsertDevice(initialDevice)
        } else {
            AppLogger.d(TAG, "handleDeviceConnected: updating existing device, mac=${AppLogger.maskMac(mac)}")
            // An existing row keeps its serverDeviceId and cloudBindingStatus, so the cloud
            // binding is not lost on reconnect.
            deviceRepository.markDeviceConnected(
                mac,
                mac,
                userId,
                existingDevice.serverDeviceId,
                existingDevice.cloudBindingStatus,
                now
            )
            // Save battery when device exists (from BLE connection event or reconnect)
            deviceInfo.batteryLevel?.takeIf { it > 0 }?.let { battery ->
                deviceRepository.updateBattery(mac, battery)
                AppLogger.d(TAG, "handleDeviceConnected: battery updated immediately to $battery%")
            }
        }
        // Makes this MAC the user's only auto-connect target. The next connect's
        // maybeNotifyDeviceChanged compares against it.
        deviceRepository.clearOtherAutoConnectTargets(userId, mac)
        AppLogger.d(TAG, "handleDeviceConnected: device written to DB, autoConnectTarget=${AppLogger.maskMac(mac)}")

        // Read device info from SDK with retries
        val sdkInfo: BleDeviceInfo? = readDeviceInfoWithRetry(maxAttempts = 5, delayMs = 500)
        AppLogger.d(TAG, "handleDeviceConnected: readDeviceInfoFromSdk result=${sdkInfo != null}, battery=${sdkInfo?.batteryLevel}")
        
        // Priority: SDK battery > existing DB battery > BLE connection event battery
        val battery = sdkInfo?.batteryLevel
            ?: existingDevice?.batteryPercent?.takeIf { it > 0 }
            ?: deviceInfo.batteryLevel
        val model = sdkInfo?.model ?: deviceInfo.model
        val hardwareVersion = sdkInfo?.firmwareVersion ?: deviceInfo.firmwareVersion
        // Non-blank names win in the order SDK, connection event, scan, stored record; all blank
        // yields null.
        val name = sdkInfo?.name?.takeIf { it.isNotBlank() }
            ?: deviceInfo.name?.takeIf { it.isNotBlank() }
            ?: nameFromScan
            ?: existingDevice?.name?.takeIf { it.isNotBlank() }
        // Taken from the SDK only, so it is null whenever every retry failed.
        val inputHardwareVersion = sdkInfo?.hardwareVersion
        val sdkDeviceId = sdkInfo?.sdkDeviceId ?: deviceInfo.sdkDeviceId
        
        // Read brand from MAC authorization or database
        val macAuth = app.getCachedDeviceAuthorization(mac)
        val authBrand = macAuth?.brandName?.takeIf { it.isNotBlank() }
        // A blank authorization brand and an empty stored brand are both ignored.
        var brand: String? = authBrand
            ?: existingDevice?.brandName?.takeIf { it.isNotEmpty() }

        // The API is asked only when neither local source had a brand; a failure is logged and
        // brand stays null.
        if (brand == null) {
            try {
                val brandResponse = app.brandInfoApi.getBrandByMac(mac)
                if (brandResponse != null) {
                    brand = brandResponse.brandName
                    AppLogger.d(TAG, "brand fetched from api: ${brandResponse.brandName}")
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "fetch brand failed", e)
            }
        }

        if (authBrand != null) {
            AppLogger.d(TAG, "brand resolved from MAC authorization: $authBrand")
        }
        
        // One write covers all merged fields, and connectedAt reuses the same now as the earlier
        // insert or mark-connected call.
        deviceRepository.updateDeviceInfo(
            deviceId = mac,
            name = name,
            model = model,
            brandName = brand,
            firmwareVersion = hardwareVersion,
            hardwareVersion = inputHardwareVersion,
            batteryPercent = battery,
            sdkDeviceId = sdkDeviceId,
            connectedAt = now
        )
        AppLogger.i(TAG, "device saved: userId=$userId, mac=${AppLogger.maskMac(mac)}, name=$name, battery=$battery, brand=$brand, model=$model")
        // These calls come after the save, so the queued summary and later steps see the merged
        // values.
        queueCloudDeviceUpdate(mac)
        app.ensureCloudDeviceBoundAfterConnect(mac)
        app.deviceSettingsSyncCoordinator.schedulePendingSync(mac, "device_connected")
        // Capabilities are loaded last; any error there is logged and does not undo the saved
        // device.
        loadOrDetectCapability(mac)
    }

    /**
     * Prompts only when a previous auto-connect target exists and none of its ids matches the new
     * MAC. Example: a previous row with mac "AA" and currentMac "aa" counts as the same device, so
     * there is no prompt; "BB" prompts once for the key "AA->BB".
     */
    private fun maybeNotifyDeviceChanged(previousTarget: DeviceEntity?, currentMac: String) {
        if (previousTarget == null) return
        val previousIds = syncIds(previousTarget)
        val same = previousIds.any { it.equals(currentMac, ignoreCase = true) }
        if (same) return
        val fromId = previousTarget.resolvedId
        val promptKey = "$fromId->$currentMac"
        if (promptKey == lastDeviceChangePromptKey) return
        lastDeviceChangePromptKey = promptKey
        AppLogger.i(TAG, "device changed prompt: previous=${AppLogger.maskMac(fromId)}, current=${AppLogger.maskMac(currentMac)}")
        app.notifyDeviceChangedPrompt()
    }

    /**
     * Prefers a non-blank macAddress and otherwise uses deviceId.
     */
    private val DeviceEntity.resolvedId: String get() = macAddress.takeIf { it.isNotBlank() } ?: deviceId
    /**
     * Example: deviceId "X" with a blank macAddress gives ["X"], because the blank entry is
     * filtered and the repeat of "X" from resolvedId is collapsed.
     */
    private fun syncIds(entity: DeviceEntity): List<String> = buildList {
        add(entity.deviceId)
        add(entity.macAddress)
        add(entity.resolvedId)
    }.filter { it.isNotBlank() }.distinct()

    /**
     * The mapped capability is pushed only when the client is a YcRingBleClient; with other
     * clients it is just logged. Any exception is caught and logged.
     */
    private suspend fun loadOrDetectCapability(deviceId: String) {
        try {
            val capability = capabilityRepository.loadOrDetect(deviceId)
            val mappedCapability = capability.mapToBleDeviceCapability()
            (app.bleClient as? YcRingBleClient)?.updateCapability(mappedCapability)
            AppLogger.d(TAG, "capability loaded: heartRate=${mappedCapability.supportsHeartRate}, steps=${mappedCapability.supportsSteps}, sleep=${mappedCapability.supportsSleep}")
        } catch (e: Exception) {
            AppLogger.e(TAG, "loadOrDetectCapability error", e)
        }
    }

    /**
     * A function missing from the map counts as unsupported.
     */
    private fun Map<CapabilityFunction, CapabilityState>.isSupported(function: CapabilityFunction): Boolean {
        return get(function) == CapabilityState.SUPPORTED
    }

    /**
     * Drinking reminder and alarm are always reported as unsupported, whatever the map holds.
     */
    private fun Map<CapabilityFunction, CapabilityState>.mapToBleDeviceCapability(): BleDeviceCapability {
        return BleDeviceCapability(
            supportsHeartRate = isSupported(CapabilityFunction.HEART_RATE),
            supportsBloodOxygen = isSupported(CapabilityFunction.BLOOD_OXYGEN),
            supportsBloodPressure = isSupported(CapabilityFunction.BLOOD_PRESSURE),
            supportsBloodPressureCalibration = isSupported(CapabilityFunction.BLOOD_PRESSURE_CALIBRATION),
            supportsSteps = isSupported(CapabilityFunction.STEPS),
            supportsSleep = isSupported(CapabilityFunction.SLEEP),
            supportsTemperature = isSupported(CapabilityFunction.TEMPERATURE),
            supportsBloodGlucose = isSupported(CapabilityFunction.BLOOD_GLUCOSE),
            supportsPrecisionBloodGlucose = isSupported(CapabilityFunction.PRECISION_BLOOD_GLUCOSE),
            supportsBloodLipid = isSupported(CapabilityFunction.BLOOD_LIPID),
            supportsUricAcid = isSupported(CapabilityFunction.URIC_ACID),
            supportsHrv = isSupported(CapabilityFunction.HRV),
            supportsPressure = isSupported(CapabilityFunction.PRESSURE),
            supportsEcg = isSupported(CapabilityFunction.ECG),
            supportsSport = isSupported(CapabilityFunction.SPORT),
            supportsUserInfoSetting = isSupported(CapabilityFunction.USER_INFO_SETTING),
            supportsMotionDelayDisconnect = isSupported(CapabilityFunction.MOTION_DELAY_DISCONNECT),
            supportsDrinkingReminder = false,
            supportsAlarm = false,
            unsupportedReason = emptyList()
        )
    }

    /**
     * Restarts cleanly because it cancels any earlier poller first. The deviceId is captured once,
     * so a later device gets its own poller.
     */
    private fun startBatteryPolling() {
        stopBatteryPolling()
        val deviceId = currentDeviceId ?: return
        batteryPollerJob = CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                // The delay comes first, so the first poll happens five minutes after connecting,
                // not at once.
                delay(300_000)  // 5 minutes - periodic battery update
                try {
                    val info = readDeviceInfoFromSdk()
                    // A null battery is skipped, but unlike the connect path a 0 reading is
                    // written.
                    info?.batteryLevel?.let { battery ->
                        deviceRepository.updateBattery(deviceId, battery)
                        AppLogger.d(TAG, "battery polled: $battery%")
                        queueCloudDeviceUpdate(deviceId)
                        app.uploadCloudDeviceInfoIfBound(deviceId, "battery_poll")
                    }
                } catch (e: Exception) {
                    AppLogger.e(TAG, "Battery polling error", e)
                }
            }
        }
    }

    /** Queues the device's saved summary for the cloud upload's outbox. */
    private suspend fun queueCloudDeviceUpdate(deviceId: String) {
        // Does nothing when the device has no saved record or the cloud repository is null.
        deviceRepository.getDevice(deviceId)?.let { app.cloudDeviceRepository?.queueDeviceUpdate(it) }
    }

    /**
     * Cancels without waiting; the job may still be finishing when this returns.
     */
    private fun stopBatteryPolling() {
        batteryPollerJob?.cancel()
        batteryPollerJob = null
    }

    /**
     * Attempts run from 0 to maxAttempts-1, with a delay only between them and none after the
     * last. With 5 attempts that makes 4 delays; a first non-null read returns at once.
     */
    private suspend fun readDeviceInfoWithRetry(maxAttempts: Int, delayMs: Long): BleDeviceInfo? {
        repeat(maxAttempts) { attempt ->
            val info = readDeviceInfoFromSdk()
            if (info != null) {
                AppLogger.d(TAG, "readDeviceInfoWithRetry: success on attempt ${attempt + 1}")
                return info
            }
            if (attempt < maxAttempts - 1) {
                AppLogger.d(TAG, "readDeviceInfoWithRetry: attempt ${attempt + 1} failed, retrying after ${delayMs}ms...")
                delay(delayMs)
            }
        }
        AppLogger.w(TAG, "readDeviceInfoWithRetry: all $maxAttempts attempts failed")
        return null
    }

    private suspend fun readDeviceInfoFromSdk(): BleDeviceInfo? {
        return try {
            // Uses RingApp.getInstance() rather than the injected app. A missing client, a Failure
            // result or any thrown exception all become null, so callers fall back to other
            // sources.
            val bleClient = RingApp.getInstance()?.bleClient
            if (bleClient == null) {
                AppLogger.w(TAG, "readDeviceInfoFromSdk: bleClient is null")
                return null
            }
            
            AppLogger.d(TAG, "readDeviceInfoFromSdk: calling bleClient.readDeviceInfo()...")
            val result = bleClient.readDeviceInfo()
            
            when (result) {
                is Result.Success -> {
                    AppLogger.d(TAG, "readDeviceInfoFromSdk: success, battery=${result.data.batteryLevel}, model=${result.data.model}")
                    result.data
                }
                is Result.Failure -> {
                    AppLogger.w(TAG, "readDeviceInfoFromSdk: failed, error=${result.error}")
                    null
                }
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "readDeviceInfoFromSdk error", e)
            null
        }
    }
}
