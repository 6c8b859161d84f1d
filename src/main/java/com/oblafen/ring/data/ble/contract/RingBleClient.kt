/*
 * Declares the client through which the app drives a ring over BLE. It exposes the sub-controllers
 * for scanning, connecting, raw commands, history sync, spot measurements and ECG, next to
 * top-level state flows for connection, scan results, device info and capability. One-shot
 * operations are suspend functions. Battery, info and capability reads return the common Result,
 * while device settings, calibration and sport commands return RingResult from the command
 * package.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.command.RingCommandExecutor
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.BleDeviceCapability
import com.oblafen.ring.data.ble.model.BleDeviceInfo
import com.oblafen.ring.data.ble.model.BleNowStep
import com.oblafen.ring.data.ble.model.BleRealtimeActivitySummary
import com.oblafen.ring.data.ble.model.BleScanDevice
import com.oblafen.ring.data.ble.model.SportMonitoringHeartbeat
import com.oblafen.ring.data.ble.model.SportRealtimeData
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface RingBleClient {
    val scanner: RingScanner
    val connectionController: RingConnectionController
    /**
     * These two flows have the same element types as the connection controller's state and the
     * scanner's devices.
     */
    val connectionState: StateFlow<BleConnectionState>
    val scannedDevices: StateFlow<List<BleScanDevice>>
    /**
     * Both flows are nullable, so collectors must handle the case where no device info or
     * capability value is held.
     */
    val deviceInfo: StateFlow<BleDeviceInfo?>
    val capability: StateFlow<BleDeviceCapability?>
    val commandExecutor: RingCommandExecutor
    val dataSynchronizer: RingDataSynchronizer
    val measurementController: RingMeasurementController
    val ecgController: RingEcgController
    /**
     * These are SharedFlows of individual events, so a collector that subscribes late does not get
     * past summaries or heartbeats replayed the way a StateFlow would.
     */
    val realtimeActivitySummaries: SharedFlow<BleRealtimeActivitySummary>
    val sportMonitoringHeartbeats: SharedFlow<SportMonitoringHeartbeat>
    /**
     * As a StateFlow it keeps only the most recent sample, or null, and hands that value to each
     * new collector.
     */
    val sportRealtimeData: StateFlow<SportRealtimeData?>

    suspend fun readBattery(): Result<Int>
    suspend fun readDeviceInfo(): Result<BleDeviceInfo>
    suspend fun readCapability(): Result<BleDeviceCapability>
    suspend fun restoreFactory(): RingResult<Boolean>
    /**
     * The four sport calls share one signature, and sessionId defaults to null so callers may
     * leave it out.
     */
    suspend fun startSport(sportType: Int, sportName: String, sessionId: String? = null): RingResult<Boolean>
    suspend fun pauseSport(sportType: Int, sportName: String, sessionId: String? = null): RingResult<Boolean>
    suspend fun resumeSport(sportType: Int, sportName: String, sessionId: String? = null): RingResult<Boolean>
    suspend fun stopSport(sportType: Int, sportName: String, sessionId: String? = null): RingResult<Boolean>
    suspend fun requestSportRealtimeReport(): RingResult<Boolean>
    suspend fun releaseSportRealtimeReport(): RingResult<Boolean>
    fun clearSportRealtimeData()
    suspend fun getNowStep(): RingResult<BleNowStep?>
    /**
     * Results come back as a nullable HashMap with star-projected keys and values, so callers must
     * check for null and cast each entry themselves.
     */
    suspend fun queryHealthHistory(dataType: Int, dataName: String): RingResult<HashMap<*, *>?>
    suspend fun settingUnit(
        distanceUnit: Int,
        weightUnit: Int,
        temperatureUnit: Int,
        timeFormat: Int,
        bloodSugarUnit: Int,
        uricAcidUnit: Int
    ): RingResult<Boolean>
    suspend fun settingUserInfo(height: Int, weight: Int, sex: Int, age: Int): RingResult<Boolean>
    suspend fun settingGoal(goalType: Int, target: Int, hour: Int, minute: Int, goalName: String): RingResult<Boolean>
    suspend fun settingHeartMonitor(mode: Int, intervalTime: Int): RingResult<Boolean>
    suspend fun settingHandWear(leftOrRight: Int): RingResult<Boolean>
    suspend fun settingSkin(skinColor: Int): RingResult<Boolean>
    suspend fun calibrateBloodPressure(sbp: Int, dbp: Int): RingResult<Boolean>
    suspend fun getBloodPressureCalibration(): RingResult<HashMap<*, *>?>
    suspend fun calibrateUricAcid(valueUmol: Int): RingResult<Boolean>
    suspend fun getDeviceUserConfig(): RingResult<HashMap<*, *>?>
    suspend fun calibrateBloodLipid(valueMmol: Double): RingResult<Boolean>
    /**
     * The blood sugar value arrives split into integer and decimal parts, unlike
     * calibrateBloodLipid, which takes a single Double.
     */
    suspend fun calibrateBloodSugar(intPart: Int, decPart: Int, calType: Int, calTypeName: String): RingResult<Boolean>
    suspend fun restartDevice(): RingResult<Boolean>
}
