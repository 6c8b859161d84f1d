package com.oblafen.ring.data.ble

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.command.RetryPolicy
import com.oblafen.ring.data.ble.command.RingCommand
import com.oblafen.ring.data.ble.command.RingOperationType
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.EcgElectrodeStatus
import com.oblafen.ring.data.ble.contract.MeasurementFailureReason
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.DisconnectReason
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.data.ble.yucheng.toDeleteDataType
import com.oblafen.ring.data.ble.yucheng.YcCapabilityResolver
import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.user.BpCalibrationPreferences
import com.oblafen.ring.data.user.BsCalibrationPreferences
import com.oblafen.ring.data.user.HealthSettingsPreferences
import com.oblafen.ring.data.user.SpotMetricCalibrationPreferences
import com.oblafen.ring.data.user.UnitSettings
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.ui.device.DeviceManageViewModel
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.yucheng.ycbtsdk.StandInRing
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections

/**
 * The ring jobs of data/ble through the app's own client (RingApp.getOrCreateBleClient) and the stand-in ring.
 * Connecting starts behind the MAC authorization check (a licence check the cloud stand-in refuses): the
 * connection controller is what the app calls once that check has passed.
 */
@RunWith(RobolectricTestRunner::class)
class RingBleJobsTest {
    @get:Rule val host = HostRule()
    /**
     * This throws if the application object has not been created for the test.
     */
    private val app get() = RingApp.instance!!
    private val mac = "C1:2B:3C:4D:5E:6F"

    /**
     * Advances the Robolectric main looper clock by ms and runs the tasks that fall due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun until(what: String, done: () -> Boolean) = AppHost.waitFor(what, done = done)

    /** Runs [block] off the main thread while the main looper (where the ring answers) is idled. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> run(block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        until("the call") { job.isCompleted }
        // By now the job is complete, so runBlocking does not wait; await rethrows any exception
        // that block threw.
        return runBlocking { job.await() }
    }

    private fun client(): YcRingBleClient {
        // Bluetooth setup must report success before the client is taken; the cast fails if
        // another client type is built.
        assertTrue(run { app.ensureBleInitialized() })
        return app.getOrCreateBleClient() as YcRingBleClient
    }

    /** Connected behind the MAC check, once the status manager has recorded the ring and its capabilities. */
    private fun connected(): YcRingBleClient {
        // Tests that have already called AppHost.start() are not started a second time.
        if (!app.dbInitialized) AppHost.start()
        AppHost.connectBehindCheck(app, mac)
        return client().also { until("the capabilities") { it.capability.value != null } }
    }

    /**
     * This throws when no user is signed in.
     */
    private val user get() = app.userRepository.currentUser.value!!.userId

    /**
     * The argument is spliced into the SQL, so a caller can pass a WHERE clause along with the
     * table, such as "device WHERE isBound = 1".
     */
    private fun count(table: String): Int =
        AppDatabase.getInstance(app).openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use {
            it.moveToFirst(); it.getInt(0)
        }

    @Test
    fun scanListsTheRing() {
        val client = client()
        run { client.scanner.start() }
        until("the scan answer") { client.scannedDevices.value.isNotEmpty() }
        // single() fails unless the scan lists exactly one device.
        val ring = client.scannedDevices.value.single()
        assertEquals(mac, ring.mac)
        assertEquals("Ring R1", ring.name)
        assertEquals(-58, ring.rssi)
        // The scan is still running after the first answer; nothing here stops it.
        assertTrue(client.scanner.scanning.value)
    }

    @Test
    fun connectTurnsConnectedBehindTheLicenceCheck() {
        AppHost.start()
        // The check says no for this MAC, so the connection only happens through
        // connectBehindCheck.
        assertFalse(run { app.validateMacBeforeAutoConnect(mac) })
        val client = connected()
        assertEquals(mac, (client.connectionState.value as BleConnectionState.Connected).device.deviceId)
        // The status manager records the connection: the device row with the ring's info.
        assertEquals(1, count("device WHERE batteryPercent = 82 AND model = 'R1' AND isBound = 1"))
    }

    @Test
    fun deviceInfoAndBatteryAreRead() {
        val client = connected()
        // A Failure result would fail the cast, which fails the test at this point.
        val info = (run { client.readDeviceInfo() } as Result.Success).data
        assertEquals(listOf("1.0.2", "H1", "R1", "R1-0001"),
            listOf(info.firmwareVersion, info.hardwareVersion, info.model, info.serialNumber))
        assertEquals(7, info.sdkDeviceId)
        assertEquals(82, (run { client.readBattery() } as Result.Success).data)
    }

    @Test
    fun capabilitiesAreDetectedOnConnect() {
        // Only two functions are listed, so exactly two capabilities come out SUPPORTED, both from
        // the resolver and in the device_capability rows.
        StandInRing.load("""{"mac": "$mac", "functions": ["isHasHeartRate", "isHasEcgRealUpload"]}""")
        val capability = connected().capability.value!!
        assertTrue(capability.supportsHeartRate && capability.supportsEcg)
        assertFalse(capability.supportsBloodOxygen || capability.supportsSleep)
        assertEquals(2, YcCapabilityResolver.resolveBySdk().second.count { it.state == CapabilityState.SUPPORTED })
        assertEquals(2, count("device_capability WHERE deviceId = '$mac' AND state = 'SUPPORTED'"))
    }

    @Test
    fun eachHistoryTypeIsReadThenDeleted() {
        // Each of the eight history entries feeds one sync call below; times such as now-2h are
        // relative to the time of the run.
        StandInRing.load("""{"mac": "$mac", "history": {
            "1282": [{"sportStartTime": "now-3h", "sportEndTime": "now-2h", "sportStep": 1500}],
            "1284": [{"startTime": "now-9h", "endTime": "now-2h", "deepSleepTotal": 7200,
                "sleepData": [{"sleepStartTime": "now-9h", "sleepLen": 3600, "sleepType": 241}]}],
            "1286": [{"heartStartTime": "now-2h", "heartValue": 68}],
            "1288": [{"bloodStartTime": "now-2h", "bloodSBP": 118, "bloodDBP": 76}],
            "1289": [{"startTime": "now-2h", "heartValue": 70, "OOValue": 97}],
            "1306": [{"timeStamp": "now-2h", "bloodOxygenValue": 97}],
            "1327": [{"startTime": "now-2h", "uricAcid": 320}],
            "1331": [{"time": "now-2h", "pressureInteger": 3, "pressureFloat": 5}]}}""")
        val sync = connected().dataSynchronizer
        val read = run {
            listOf(sync.syncSteps(), sync.syncSleep(), sync.syncHeartRate(), sync.syncBloodPressure(),
                sync.syncComposite(), sync.syncBloodOxygen(), sync.syncSpotMetrics(), sync.syncPressure())
        }
        // Each of the eight sync calls returns exactly one record.
        assertEquals(List(8) { 1 }, read.map { (it as Result.Success).data.size })
        // Only types with a delete mapping are deleted, and the sent log must name them in this
        // same order.
        val deletable = SyncDataType.entries.filter { it.toDeleteDataType() != null }
        assertTrue(run { deletable.map { sync.deleteSyncedHistory(it) } }.all { it is Result.Success })
        assertEquals(deletable.map { "deleteHealthHistoryData(${it.toDeleteDataType()})" },
            StandInRing.sent().filter { it.startsWith("delete") })
        // After the deletes, a second heart rate sync finds nothing, while blood oxygen still
        // returns its one record.
        assertEquals(0, (run { sync.syncHeartRate() } as Result.Success).data.size)
        assertEquals(1, (run { sync.syncBloodOxygen() } as Result.Success).data.size)
    }

    @Test
    fun pendingSettingsArePushedOnConnect() {
        AppHost.start()
        val u = user
        // Height 170, weight 60, 1, age 30 and 3 are later pushed as settingUserInfo(170,60,1,30)
        // plus settingSkin(3).
        run { app.userRepository.updateUserBodyInfoWithSyncFlag("Ann", 170, 60, 1, 30, 3) }
        val unit = UnitSettingsPreferences(app).apply { save(UnitSettings(temperatureUnit = 1)) }
        val health = HealthSettingsPreferences(app).apply {
            // These values are pushed as settingGoal(0,8000,0,0), settingGoal(3,0,7,0) and
            // settingHeartMonitor(1,15); a right-hand wear is sent as settingHandWear(1).
            save("8000 步", "7 h", "15 min", wristLeft = false); isPendingDeviceSync = true
        }
        val bp = BpCalibrationPreferences(app).apply { save(u, mac, 120, 80); setPendingDeviceSync(u, mac, true) }
        val bs = BsCalibrationPreferences(app).apply {
            // A sugar value is sent split into whole and tenth digits plus its slot, so 5.4 in
            // slot 0 becomes (5,4,0).
            save(u, mac, 0, 5.4f); save(u, mac, 1, 7.2f); setPendingDeviceSync(u, mac, true)
        }
        connected()
        // The push runs after the connect call returns, so the test waits for every flag to clear
        // before it reads the log.
        until("the pending flags cleared") {
            !unit.isPendingDeviceSync() && !health.isPendingDeviceSync && !bp.isPendingDeviceSync(u, mac) &&
                !bs.isPendingDeviceSync(u, mac) && app.userRepository.currentUser.value?.pendingDeviceSync == false
        }
        // Only the temperature unit was changed to 1, so every other field of the expected
        // settingUnit call comes from the defaults.
        val u1 = UnitSettings()
        assertEquals(listOf("settingUserInfo(170,60,1,30)", "settingSkin(3)",
            "settingUnit(${u1.distanceUnit},${u1.weightUnit},1,${u1.timeFormat},${u1.bloodSugarUnit},${u1.uricAcidUnit})",
            "settingHandWear(1)", "settingGoal(0,8000,0,0)", "settingGoal(3,0,7,0)", "settingHeartMonitor(1,15)",
            "appBloodCalibration(120,80)", "appBloodSugarCalibration(5,4,0)", "appBloodSugarCalibration(7,2,1)"),
            StandInRing.sent().filter { it.startsWith("setting") || it.contains("Calibration") })
    }

    @Test
    fun eachSpotMeasurementIsSavedToTheDatabase() {
        val client = connected()
        val u = user
        // Blood pressure and sugar are saved once their calibrations are on the ring; lipid and uric acid need one.
        BpCalibrationPreferences(app).save(u, mac, 120, 80)
        // All six blood sugar slots, 0 to 5, are filled.
        BsCalibrationPreferences(app).run { (0..5).forEach { save(u, mac, it, 5.5f) } }
        // Without a lipid calibration, the start is refused.
        assertTrue(run { client.measurementController.start(MeasurementType.BLOOD_LIPID) } is Result.Failure)
        // Each calibration is both sent to the ring and saved locally before the measurements run.
        assertTrue(run { client.calibrateBloodLipid(4.5) }.isSuccess && run { client.calibrateUricAcid(350) }.isSuccess)
        SpotMetricCalibrationPreferences(app).run { saveBloodLipid(u, mac, 4.5f); saveUricAcid(u, mac, 350) }
        val tables = mapOf(MeasurementType.HEART_RATE to "heart_rate_record", MeasurementType.BLOOD_OXYGEN to
            "blood_oxygen_record", MeasurementType.BLOOD_PRESSURE to "blood_pressure_record", MeasurementType.HRV to
            "hrv_record", MeasurementType.TEMPERATURE to "temperature_record", MeasurementType.BLOOD_SUGAR to
            "blood_sugar_record", MeasurementType.PRESSURE to "pressure_record", MeasurementType.BLOOD_LIPID to
            "blood_lipid_record", MeasurementType.URIC_ACID to "uric_acid_record")
        // The types run in map order, and each waits until its own table holds a row before the
        // next one starts.
        for ((type, table) in tables) {
            assertTrue(run { client.measurementController.start(type) } is Result.Success)
            until("$type saved") { count(table) == 1 }
        }
        assertEquals(320.0, (client.measurementController.state.value as MeasurementState.UricAcidResult).record.uricAcidUmol, 0.0)
        assertEquals(1, count("blood_lipid_record WHERE totalCholesterolMmol = 4.52"))
        assertEquals(1, StandInRing.sent().count { it == "appStartMeasurement(1,9)" })
    }

    @Test
    fun ecgStreamsItsWaveform() {
        val ecg = connected().ecgController
        assertTrue(run { ecg.start() } is Result.Success)
        // The summary heart rate of 73 and the samples can arrive separately, so the test waits
        // for both.
        until("the waveform and the summary") { ecg.state.value.samples.isNotEmpty() && ecg.state.value.heartRate == 73 }
        assertEquals(12, ecg.state.value.totalReportSampleCount)
        assertEquals(EcgElectrodeStatus.GOOD, ecg.state.value.electrodeStatus)
        assertTrue(run { ecg.stop() } is Result.Success)
        assertFalse(ecg.state.value.isMeasuring)
        // Exactly one start command and one end command reach the ring.
        assertEquals(listOf("appEcgTestStart()", "appEcgTestEnd()"), StandInRing.sent().filter { it.startsWith("appEcg") })
    }

    @Test
    fun measurementStopsWhenTheRingIsTakenOff() {
        // The 30 s measurement time keeps the heart rate measurement running when the wear report
        // arrives.
        StandInRing.load("""{"mac": "$mac", "measurementMs": 30000, "wear": {"EcgStatus": 0, "PPGStatus": 0},
            "measurements": {"0": {"dataType": 1546, "heartValue": 72}}}""")
        val measurement = connected().measurementController
        assertTrue(run { measurement.start(MeasurementType.HEART_RATE) } is Result.Success)
        // Both wear values change from 0 to 1; the controller answers by sending
        // appStartMeasurement(0,0) and ends in NOT_WORN.
        StandInRing.sendRealData(788, mapOf("EcgStatus" to 1, "PPGStatus" to 1))
        until("the measurement stopped") { "appStartMeasurement(0,0)" in StandInRing.sent() }
        assertEquals(MeasurementFailureReason.NOT_WORN, (measurement.state.value as MeasurementState.Failed).reason)
        // While the ring reads off, a new measurement is refused before it reaches the ring.
        assertTrue(run { measurement.start(MeasurementType.BLOOD_OXYGEN) } is Result.Failure)
        assertFalse("appStartMeasurement(1,2)" in StandInRing.sent())
    }

    @Test
    @OptIn(DelicateCoroutinesApi::class)
    fun lostLinkIsRetriedWithBackOffAndEachRetryMeetsTheLicenceCheck() {
        val client = connected()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val refusals = Collections.synchronizedList(mutableListOf<String>())
        // Unconfined appends each notice as it is emitted; the list is synchronized because the
        // test thread reads it at the same time.
        val notices = GlobalScope.launch(Dispatchers.Unconfined) { app.userNoticeEvents.collect { refusals += it } }
        StandInRing.dropConnection()
        until("the link lost") { client.connectionState.value is BleConnectionState.Disconnected }
        // Back in the foreground the app starts its connection supervisor, which retries the lost ring.
        app.onAppEnteredForeground("test")
        until("two refused retries") { refusals.size >= 2 }
        // The next retry waits 5 s: none comes within 2 s, and the ring stays disconnected.
        repeat(40) { idle(50); Thread.sleep(50) }
        assertEquals(2, refusals.size)
        assertEquals(DisconnectReason.ConnectionLost, (client.connectionState.value as BleConnectionState.Disconnected).reason)
        // The supervisor and the collector live in global scope, so they are stopped here or they
        // would outlast the test.
        app.bleConnectionSupervisorOrNull()!!.stop()
        notices.cancel()
    }

    @Test
    @OptIn(DelicateCoroutinesApi::class)
    fun restartFactoryResetAndUnbindFromDeviceManagement() {
        val client = connected()
        val vm = DeviceManageViewModel.Factory().create(DeviceManageViewModel::class.java)
        // Keeps a collector on uiState for the whole test, as a shown screen would.
        val screen = GlobalScope.launch(Dispatchers.Main) { vm.uiState.collect {} }
        // Waits until the toast text equals the given string resource.
        fun shown(id: Int) = until(app.getString(id)) { vm.uiState.value.toastMessage == app.getString(id) }
        fun reconnect() {
            AppHost.connectBehindCheck(app, mac)
            until("the device on screen") { vm.uiState.value.isConnected && vm.uiState.value.device != null }
        }
        until("the device on screen") { vm.uiState.value.isConnected && vm.uiState.value.device != null }
        vm.restartDevice()
        shown(R.string.device_restart_sent)
        // After a restart, the link drops, so a reconnect is needed before the next action.
        until("the ring restarting") { client.connectionState.value is BleConnectionState.Disconnected }
        reconnect()
        vm.restoreFactory()
        shown(R.string.device_factory_reset_success_sync)
        // A factory reset marks the unit settings as pending again, so they are pushed on the next
        // connect.
        assertTrue(UnitSettingsPreferences(app).isPendingDeviceSync())
        assertEquals(DisconnectReason.UserInitiated, (client.connectionState.value as BleConnectionState.Disconnected).reason)
        reconnect()
        vm.unbindDevice()
        shown(R.string.device_unbound)
        assertEquals(0, count("device WHERE isBound = 1"))
        // The log covers the whole test, so exactly one shutdown and one factory reset were sent.
        assertEquals(listOf("appShutDown(3)", "settingRestoreFactory()"),
            StandInRing.sent().filter { it.startsWith("appShutDown") || it.startsWith("settingRestore") })
        screen.cancel()
    }

    /** A command whose answers the test gives: null never answers. */
    private class Probe(override val name: String, private val log: MutableList<String>,
                        private vararg val answers: RingResult<Int>) : RingCommand<Int> {
        override val id = name
        /**
         * The duplicate key is the name, so two Probes with the same name count as the same
         * command.
         */
        override val deduplicationKey = name
        override val operationType = RingOperationType.DEVICE_QUERY
        override val timeoutMillis = 300L
        override val uncertainOnTimeout = false
        override val requiresConnected = true
        /**
         * Two retries give at most three attempts, each limited to 300 ms, with 50 ms between
         * them.
         */
        override val retryPolicy = RetryPolicy(maxRetries = 2, retryDelayMillis = 50, retryOnTimeout = true, retryOnFailure = true)
        private var calls = 0

        /**
         * Logs the attempt number, then returns the next given answer after 100 ms; with no answer
         * left it suspends until the timeout cancels it.
         */
        override suspend fun execute(): RingResult<Int> {
            log += "$name ${calls + 1}"
            val answer = answers.getOrNull(calls++)
            delay(100)
            return answer ?: awaitCancellation()
        }
    }

    @Test
    fun commandsRunOneAtATimeWithTimeoutAndRetry() {
        val executor = connected().commandExecutor
        val log = Collections.synchronizedList(mutableListOf<String>())
        val results = run {
            coroutineScope {
                // The silent probe has no answers: it times out three times, which holds the
                // executor for about one second.
                val silent = async { executor.execute(Probe("silent", log)) }
                delay(50)
                // The flaky probe waits in the queue behind the silent one; its first attempt
                // fails as retryable and its second returns 7.
                val flaky = async { executor.execute(Probe("flaky", log, RingResult.Failed.error("busy", retryable = true), RingResult.Success(7))) }
                delay(50)
                // The same command again while the first waits in the queue is refused.
                listOf(executor.execute(Probe("flaky", log, RingResult.Success(8))), silent.await(), flaky.await())
            }
        }
        assertTrue((results[0] as RingResult.Failed).message.contains("flaky"))
        assertTrue(results[1] is RingResult.Timeout)
        assertEquals(RingResult.Success(7), results[2])
        // No flaky entry appears before all three silent attempts, and the refused duplicate never
        // ran.
        assertEquals(listOf("silent 1", "silent 2", "silent 3", "flaky 1", "flaky 2"), log)
        StandInRing.dropConnection()
        until("disconnected") { app.bleClient.connectionState.value is BleConnectionState.Disconnected }
        // Once the link is down, a command that requires a connection gets Disconnected.
        assertEquals(RingResult.Disconnected, run { executor.execute(Probe("late", log)) })
    }

    @Test
    fun cancellingTheExecutorAnswersTheCommandsStillWaiting() {
        val executor = connected().commandExecutor
        val log = Collections.synchronizedList(mutableListOf<String>())
        val results = run {
            coroutineScope {
                val running = async { executor.execute(Probe("running", log)) }
                delay(50)
                val waiting = async { executor.execute(Probe("waiting", log, RingResult.Success(1))) }
                delay(50)
                // At this point the first probe is mid-attempt and the second is still queued;
                // both get Cancelled, not Timeout.
                executor.cancelAll()
                listOf(running.await(), waiting.await())
            }
        }
        assertEquals(listOf(RingResult.Cancelled, RingResult.Cancelled), results)
    }
}
