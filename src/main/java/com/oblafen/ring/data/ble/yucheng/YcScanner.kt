/*
 * Adapts the YCBT SDK's BLE scan to the RingScanner contract and publishes the discovered devices
 * and a scanning flag as StateFlows. start and stop both run under one mutex and advance a
 * generation counter. SDK callbacks and the timeout compare the generation they captured with the
 * current one, so anything left over from an earlier session is dropped. Each scan result is
 * mapped to a BleScanDevice and stored in a map keyed by device id, so a device seen again
 * replaces its earlier entry. The map is then republished sorted by signal strength, and a
 * coroutine in the supplied scope clears the scanning flag after a fixed delay.
 */
package com.oblafen.ring.data.ble.yucheng

import android.bluetooth.BluetoothAdapter
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.error.ErrorMapper
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingScanner
import com.oblafen.ring.data.ble.model.BleScanDevice
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.bean.ScanDeviceBean
import com.yucheng.ycbtsdk.response.BleScanResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 基于 YCBT SDK 的 BLE 扫描实现。
 */
class YcScanner(
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
) : RingScanner {

    /**
     * Incremented by every start and stop. A callback or timeout acts only while the value it
     * captured still equals this one.
     */
    private var scanGeneration = 0L

    private val _devices = MutableStateFlow<List<BleScanDevice>>(emptyList())
    override val devices: StateFlow<List<BleScanDevice>> = _devices.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    override val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    /**
     * A repeated sighting of the same deviceId overwrites its entry instead of adding a duplicate.
     * _devices is always rebuilt from this map.
     */
    private val deviceMap = mutableMapOf<String, BleScanDevice>()
    /**
     * Serializes start and stop so that generation changes, timeout-job replacement and the SDK
     * start and stop calls do not interleave.
     */
    private val scanMutex = Mutex()
    private var scanTimeoutJob: Job? = null

    override suspend fun start(): Result<Unit> = scanMutex.withLock {
        try {
            // Drops the previous session's timeout before a new one is launched for this session.
            scanTimeoutJob?.cancel()
            scanTimeoutJob = null

            // 取消掉旧的扫描
            withContext(dispatcherProvider.main) {
                // SDK scan calls are made on the main dispatcher. The previous scan is stopped and
                // followed by a 200 ms pause before the new one starts.
                YCBTClient.stopScanBle()
            }

            delay(200)

            // Captured locally for the callback and the timeout. For example, if scanGeneration is
            // 4, this session is 5. A later stop makes it 6, and from then on this session's
            // callbacks return early.
            val generation = scanGeneration + 1L
            scanGeneration = generation
            _scanning.value = true
            // Results are cleared before the SDK can deliver new ones, so no device from an
            // earlier session remains in the list.
            deviceMap.clear()
            _devices.value = emptyList()

            withContext(dispatcherProvider.main) {
                val bluetoothEnabled = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
                AppLogger.d(TAG, "scan start request: generation=$generation, bluetoothEnabled=$bluetoothEnabled")
                YCBTClient.startScanBle(object : BleScanResponse {
                    override fun onScanResponse(code: Int, bean: ScanDeviceBean?) {
                        // 忽略已过期扫描会话的回调
                        if (generation != scanGeneration) return
                        AppLogger.d(
                            TAG,
                            "scan response: generation=$generation, code=$code, name=${bean?.deviceName}, mac=${AppLogger.maskMac(bean?.deviceMac)}, rssi=${bean?.deviceRssi}",
                        )
                        if (bean != null) {
                            val device = mapScanDevice(bean)
                            AppLogger.d(
                                TAG,
                                "scan device detail: generation=$generation, ${device.toScanLogString()}",
                            )
                            deviceMap[device.deviceId] = device
                            // The whole map is re-sorted and republished on every result,
                            // strongest signal first. For example, a device at rssi -40 is listed
                            // before one at -70.
                            _devices.value = deviceMap.values.toList().sortedByDescending { it.rssi }
                        }
                    }
                }, 30)
            }

            // After 32 s this clears the flag only if it is still set and no later start or stop
            // has changed the generation. It does not stop the SDK scan itself.
            scanTimeoutJob = scope.launch(dispatcherProvider.default) {
                delay(32_000)
                if (_scanning.value && generation == scanGeneration) {
                    _scanning.value = false
                    AppLogger.d(TAG, "scan timeout: generation=$generation, devices=${_devices.value.size}")
                }
            }
            AppLogger.d(TAG, "scan started: generation=$generation")
            Result.success(Unit)
        } catch (e: CancellationException) {
            _scanning.value = false
            throw e
        } catch (e: Exception) {
            _scanning.value = false
            AppLogger.e(TAG, "start scan failed", e)
            Result.Failure(ErrorMapper.fromThrowable(e))
        }
    }

    override suspend fun stop(): Result<Unit> = scanMutex.withLock {
        try {
            // Advancing the generation first makes callbacks that arrive while the SDK is stopping
            // return early. stop leaves the device list in place until the next start or
            // clearDevices.
            scanGeneration++
            scanTimeoutJob?.cancel()
            scanTimeoutJob = null
            withContext(dispatcherProvider.main) {
                YCBTClient.stopScanBle()
            }
            _scanning.value = false
            AppLogger.d(TAG, "scan stopped: generation=$scanGeneration")
            Result.success(Unit)
        } catch (e: Exception) {
            _scanning.value = false
            AppLogger.e(TAG, "stop scan failed", e)
            Result.Failure(ErrorMapper.fromThrowable(e))
        }
    }

    /** 清空已扫描的设备列表 */
    fun clearDevices() {
        // Runs outside the mutex and leaves the generation unchanged, so callbacks from an active
        // scan keep adding devices afterwards.
        deviceMap.clear()
        _devices.value = emptyList()
    }

    /**
     * deviceId falls back from MAC to name to a timestamp-based id. A bean with neither gets a new
     * id on each callback, so its repeats are not merged. Blank strings for advMac, version,
     * temperature, sleep text and blood lipid become null.
     */
    private fun mapScanDevice(bean: ScanDeviceBean): BleScanDevice {
        return BleScanDevice(
            deviceId = bean.deviceMac ?: bean.deviceName ?: "unknown_${System.currentTimeMillis()}",
            name = bean.deviceName,
            mac = bean.deviceMac,
            rssi = bean.deviceRssi,
            advMac = bean.advMac.takeIf { it.isNotBlank() },
            version = bean.version.takeUnless { it.isNullOrBlank() },
            broadcastProtocol = bean.broadcastProtocol,
            battery = bean.battery,
            step = bean.step,
            heart = bean.heart,
            bloodOxygen = bean.bloodOxygen,
            systolicBloodPressure = bean.sbp,
            diastolicBloodPressure = bean.dbp,
            temperature = bean.temp.takeUnless { it.isNullOrBlank() },
            calorie = bean.calorie,
            sleepTime = bean.sleepTime,
            sleepTimeText = bean.sleepTimeStr.takeUnless { it.isNullOrBlank() },
            distance = bean.distance,
            ringNumber = bean.ringNumber,
            ringColor = bean.ringColor,
            imageId = bean.imageId,
            bloodGlucose = bean.bloodGlucose,
            uricAcid = bean.uricAcid,
            bloodLipid = bean.bloodLipid.takeUnless { it.isNullOrBlank() },
        )
    }

    /**
     * MAC and advMac are passed through AppLogger.maskMac. Every other field is appended as is,
     * with null values written as "null".
     */
    private fun BleScanDevice.toScanLogString(): String = buildString {
        append("name=").append(name)
        append(", mac=").append(AppLogger.maskMac(mac))
        append(", advMac=").append(AppLogger.maskMac(advMac))
        append(", rssi=").append(rssi)
        append(", version=").append(version)
        append(", protocol=").append(broadcastProtocol)
        append(", battery=").append(battery)
        append(", step=").append(step)
        append(", heart=").append(heart)
        append(", spo2=").append(bloodOxygen)
        append(", bp=").append(systolicBloodPressure).append('/').append(diastolicBloodPressure)
        append(", temp=").append(temperature)
        append(", calorie=").append(calorie)
        append(", sleepTime=").append(sleepTime)
        append(", sleepTimeText=").append(sleepTimeText)
        append(", distance=").append(distance)
        append(", ringNumber=").append(ringNumber)
        append(", ringColor=").append(ringColor)
        append(", imageId=").append(imageId)
        append(", bloodGlucose=").append(bloodGlucose)
        append(", uricAcid=").append(uricAcid)
        append(", bloodLipid=").append(bloodLipid)
    }

    companion object {
        private const val TAG = "YcScanner"
    }
}
