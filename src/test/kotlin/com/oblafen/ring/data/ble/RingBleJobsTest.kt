package com.oblafen.ring.data.ble

import android.os.Looper
import com.oblafen.ring.RingApp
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
import com.oblafen.ring.testing.HostRule
import com.yucheng.ycbtsdk.StandInRing
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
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

/**
 * The ring jobs of data/ble through the app's own client (RingApp.getOrCreateBleClient) and the stand-in ring.
 * Connecting starts behind the MAC authorization check (a licence check the cloud stand-in refuses): the
 * connection controller is what the app calls once that check has passed.
 */
@RunWith(RobolectricTestRunner::class)
class RingBleJobsTest {
    @get:Rule val host = HostRule()
    private val app get() = RingApp.instance!!
    private val mac = "C1:2B:3C:4D:5E:6F"

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper (where the ring answers) in small steps until [done]. */
    private fun until(what: String, done: () -> Boolean) {
        repeat(1500) { if (done()) return; idle(50); Thread.sleep(5) }
        throw AssertionError("timed out waiting for $what")
    }

    /** Runs [block] off the main thread while the main looper is idled. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> run(block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        until("the call") { job.isCompleted }
        return runBlocking { job.await() }
    }

    private fun client(): YcRingBleClient {
        assertTrue(run { app.ensureBleInitialized() })
        return app.getOrCreateBleClient() as YcRingBleClient
    }

    /** Connects as the app does once the MAC check has passed, and waits for the status manager's connect work. */
    private fun connected(): YcRingBleClient = client().also { client ->
        if (!app.dbInitialized) startRuntime()
        assertTrue(run { client.connectionController.connect(mac) } is Result.Success)
        until("connected") { client.connectionState.value is BleConnectionState.Connected }
        until("the capabilities") { client.capability.value != null }
    }

    private val user get() = app.userRepository.currentUser.value!!.userId

    private fun startRuntime(): Long {
        app.startRuntimeAfterConsent()
        until("the database runtime") { app.dbInitialized }
        return app.userRepository.currentUser.value!!.userId
    }

    private fun count(table: String): Int =
        AppDatabase.getInstance(app).openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use {
            it.moveToFirst(); it.getInt(0)
        }

    @Test
    fun scanListsTheRing() {
        val client = client()
        run { client.scanner.start() }
        until("the scan answer") { client.scannedDevices.value.isNotEmpty() }
        val ring = client.scannedDevices.value.single()
        assertEquals(mac, ring.mac)
        assertEquals("Ring R1", ring.name)
        assertEquals(-58, ring.rssi)
        assertTrue(client.scanner.scanning.value)
    }

    @Test
    fun connectTurnsConnectedBehindTheLicenceCheck() {
        startRuntime()
        assertFalse(run { app.validateMacBeforeAutoConnect(mac) })
        val client = connected()
        assertEquals(mac, (client.connectionState.value as BleConnectionState.Connected).device.deviceId)
        // The status manager records the connection: the device row with the ring's info.
        assertEquals(1, count("device WHERE batteryPercent = 82 AND model = 'R1' AND isBound = 1"))
    }

    @Test
    fun deviceInfoAndBatteryAreRead() {
        val client = connected()
        val info = (run { client.readDeviceInfo() } as Result.Success).data
        assertEquals(listOf("1.0.2", "H1", "R1", "R1-0001"),
            listOf(info.firmwareVersion, info.hardwareVersion, info.model, info.serialNumber))
        assertEquals(7, info.sdkDeviceId)
        assertEquals(82, (run { client.readBattery() } as Result.Success).data)
    }

    @Test
    fun capabilitiesAreDetectedOnConnect() {
        StandInRing.load("""{"mac": "$mac", "functions": ["isHasHeartRate", "isHasEcgRealUpload"]}""")
        val capability = connected().capability.value!!
        assertTrue(capability.supportsHeartRate && capability.supportsEcg)
        assertFalse(capability.supportsBloodOxygen || capability.supportsSleep)
        assertEquals(2, YcCapabilityResolver.resolveBySdk().second.count { it.state == CapabilityState.SUPPORTED })
        assertEquals(2, count("device_capability WHERE deviceId = '$mac' AND state = 'SUPPORTED'"))
    }

    @Test
    fun eachHistoryTypeIsReadThenDeleted() {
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
        assertEquals(List(8) { 1 }, read.map { (it as Result.Success).data.size })
        val deletable = SyncDataType.entries.filter { it.toDeleteDataType() != null }
        assertTrue(run { deletable.map { sync.deleteSyncedHistory(it) } }.all { it is Result.Success })
        assertEquals(deletable.map { "deleteHealthHistoryData(${it.toDeleteDataType()})" },
            StandInRing.sent().filter { it.startsWith("delete") })
        assertEquals(0, (run { sync.syncHeartRate() } as Result.Success).data.size)
        assertEquals(1, (run { sync.syncBloodOxygen() } as Result.Success).data.size)
    }
}
