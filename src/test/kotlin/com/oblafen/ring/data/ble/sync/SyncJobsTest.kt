package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import com.oblafen.ring.ui.profile.debug.syncSleepRecords
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.syncDataBackground
import com.yucheng.ycbtsdk.StandInRing
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sync jobs through RingApp's sync coordinator, against the stand-in ring and a real ring_db. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    @get:Rule val host = HostRule()

    private fun count(rt: RingRuntime, table: String): Int =
        AppDatabase.getInstance(rt.app).openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use {
            it.moveToFirst(); it.getInt(0)
        }

    @Test
    fun pullRefreshSyncsEveryTypeSavesItsRowsAndClearsTheRingHistory() {
        val rt = RingRuntime().start()
        val app = rt.app
        val user = rt.io { app.userRepository.getCurrentUser()!! }
        val synced = mutableListOf<Long>()
        val homeSyncing = mutableListOf<Boolean>()
        app.appScope.launch { app.homeDataSyncedEvents.collect { synced += it } }
        app.appScope.launch { app.observeHomeDataSyncing().collect { homeSyncing += it } }
        val model = MainViewModel(
            app.userRepository, app.deviceRepository, app.healthRepository, app.sportRepository,
            app.healthOverviewRepository, app.aiAnalysisRepository, app.aiAnalysisTextResolver, app.userSettingsProvider,
            app.appDateProvider, AppDatabase.getInstance(app), app.connectStateFlow, app.isAppForeground,
        )
        val priority = CompletableDeferred<Unit>()
        val home = setOf(SyncDataType.STEPS, SyncDataType.REALTIME_ACTIVITY, SyncDataType.SLEEP)
        rt.io { syncDataBackground(app, rt.mac, home, model, priority, user) }
        rt.until("history deleted") { "deleteHealthHistoryData(1346)" in StandInRing.sent() }

        assertTrue(priority.isCompleted)
        assertEquals(listOf(2, 1, 1), listOf(count(rt, "heart_rate_record"), count(rt, "sleep_session"), count(rt, "activity_record")))
        val records = rt.io { SyncDataType.values().associateWith { app.syncCoordinator.getRecord(rt.mac, it) } }
        assertEquals(2, records[SyncDataType.HEART_RATE]!!.lastRecordCount)
        assertTrue(records[SyncDataType.SLEEP]!!.lastSuccessAt != null)
        assertEquals(1, synced.size)
        assertTrue(true in homeSyncing && !app.syncCoordinator.homeDataSyncing.value)
    }

    @Test
    fun oneTypeSyncsFromTheDebugScreenAndKeepsTheNewestRecordTime() {
        val rt = RingRuntime().start(connect = false)
        val coordinator = rt.app.syncCoordinator
        val userId = rt.userId
        // Without the ring nothing is read and no sync record is written.
        assertEquals("device_disconnected", rt.io { syncSleepRecords(rt.mac, userId, coordinator.dataPersister!!) }.error)
        assertEquals(null, rt.io { coordinator.getRecord(rt.mac, SyncDataType.SLEEP) })
        rt.connect()
        val result = rt.io { syncSleepRecords(rt.mac, userId, coordinator.dataPersister!!) }
        assertEquals(listOf(true, 1), listOf(result.success, result.recordCount))
        val record = rt.io { coordinator.getRecord(rt.mac, SyncDataType.SLEEP)!! }
        assertEquals(result.deviceRecordAt, record.lastDeviceRecordAt)
        assertTrue(record.lastDeviceRecordAt!! > System.currentTimeMillis() - 3 * 3_600_000L)
        assertEquals(1, count(rt, "sleep_session"))
        rt.until("sleep history deleted") { "deleteHealthHistoryData(1345)" in StandInRing.sent() }
    }

    @Test
    fun autoSyncRunsAfterConnectAndOnItsPeriodAndTellsTheHome() {
        val rt = RingRuntime().start(connect = false)
        val app = rt.app
        val synced = mutableListOf<Long>()
        app.appScope.launch { app.homeDataSyncedEvents.collect { synced += it } }
        app._isAppForeground.value = true
        rt.connect()
        rt.until("connect sync") { synced.size == 1 && !app.syncCoordinator.isSyncing.value }
        assertEquals(2, count(rt, "heart_rate_record"))
        assertEquals(1, count(rt, "sleep_session"))
        val reads = StandInRing.sent().count { it == "healthHistoryData(1286)" }
        // The next period: types already synced are not yet due, the home still hears of it.
        ScreenTools.idle(300_000)
        rt.until("periodic sync") { synced.size == 2 }
        assertEquals(reads, StandInRing.sent().count { it == "healthHistoryData(1286)" })
    }

    @Test
    fun syncIsThrottledAndSkippedWhileAMeasurementOrSportRuns() {
        val rt = RingRuntime().start()
        val coordinator = rt.app.syncCoordinator
        val syncing = mutableListOf<Boolean>()
        rt.app.appScope.launch { coordinator.isSyncing.collect { syncing += it } }
        val first = rt.io { coordinator.manualSyncAll(rt.mac, { _, _ -> }, emptySet()) {} }
        assertTrue(first.getValue(SyncDataType.HEART_RATE).success)
        assertTrue(true in syncing && !coordinator.isSyncing.value)
        // Within a minute of a success, and within 15 s of a run that found nothing, a manual sync waits.
        val again = rt.io { coordinator.manualSyncAll(rt.mac, { _, _ -> }, emptySet()) {} }
        assertEquals("throttled", again.getValue(SyncDataType.HEART_RATE).error)
        assertEquals("throttled", again.getValue(SyncDataType.PRESSURE).error)
        assertTrue(SyncDataType.HEART_RATE !in rt.io { coordinator.autoSyncCheck(rt.mac) })

        rt.io { rt.app.bleClient.measurementController.start(MeasurementType.HEART_RATE) }
        assertEquals("active_measurement", rt.io { coordinator.manualSyncSteps(rt.mac) {} }.error)
        rt.app.activeSportGuard.acquireForStart("s1", rt.mac, 15, 0L)
        val busy = rt.io { coordinator.manualSyncAll(rt.mac, { _, _ -> }, emptySet()) {} }
        assertEquals(setOf("active_sport"), busy.values.map { it.error }.toSet())
        assertFalse(rt.io { coordinator.canManualSync(rt.mac, SyncDataType.SLEEP) })
    }
}
