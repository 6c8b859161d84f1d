/*
 * Runs the ring's health-history syncs through RingApp's sync coordinator against StandInRing. It
 * checks the rows they leave in ring_db, the per-type sync records, and the events the home screen
 * collects. Each test boots the app, connected or not, and starts a sync from one entry point: the
 * home's background sync, the debug screen's sleep sync, the automatic sync on connect and on its
 * period, or the coordinator's manual sync. Two tests wait for a history-delete command to reach
 * the ring as the sign that a run has finished. The last test covers the gates that refuse a sync:
 * throttling, a running measurement and an active sport.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.testing.AppHost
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
    private val mac = "C1:2B:3C:4D:5E:6F"
    private lateinit var app: RingApp

    private fun start(connect: Boolean = true) {
        app = AppHost.startWithSync(mac.takeIf { connect })
    }

    /**
     * Counts every row of the named table, so a test can check what a sync saved without going
     * through any DAO.
     */
    private fun count(table: String): Int =
        AppDatabase.getInstance(app).openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use {
            it.moveToFirst(); it.getInt(0)
        }

    @Test
    fun pullRefreshSyncsEveryTypeSavesItsRowsAndClearsTheRingHistory() {
        start()
        val user = AppHost.io { app.userRepository.getCurrentUser()!! }
        // Both collectors are launched before the sync starts so no emission is missed;
        // homeSyncing keeps every value the syncing flag takes.
        val synced = mutableListOf<Long>()
        val homeSyncing = mutableListOf<Boolean>()
        app.appScope.launch { app.homeDataSyncedEvents.collect { synced += it } }
        app.appScope.launch { app.observeHomeDataSyncing().collect { homeSyncing += it } }
        // The view model is built from the app's own repositories and flows, the same objects the
        // sync writes to.
        val model = MainViewModel(
            app.userRepository, app.deviceRepository, app.healthRepository, app.sportRepository,
            app.healthOverviewRepository, app.aiAnalysisRepository, app.aiAnalysisTextResolver, app.userSettingsProvider,
            app.appDateProvider, AppDatabase.getInstance(app), app.connectStateFlow, app.isAppForeground,
        )
        // syncDataBackground is expected to complete this deferred once the home's types are done,
        // which is checked after the run.
        val priority = CompletableDeferred<Unit>()
        val home = setOf(SyncDataType.STEPS, SyncDataType.REALTIME_ACTIVITY, SyncDataType.SLEEP)
        AppHost.io { syncDataBackground(app, mac, home, model, priority, user) }
        // Once the ring's history delete has been sent, the run is over and the saved rows can be
        // counted.
        AppHost.waitFor("history deleted") { "deleteHealthHistoryData(1346)" in StandInRing.sent() }

        assertTrue(priority.isCompleted)
        // Rows saved from the ring's history: 2 heart rates, 1 sleep session and 1 activity
        // record; the heart-rate sync record reports the same count of 2.
        assertEquals(listOf(2, 1, 1), listOf(count("heart_rate_record"), count("sleep_session"), count("activity_record")))
        val records = AppHost.io { SyncDataType.values().associateWith { app.syncCoordinator.getRecord(mac, it) } }
        assertEquals(2, records[SyncDataType.HEART_RATE]!!.lastRecordCount)
        assertTrue(records[SyncDataType.SLEEP]!!.lastSuccessAt != null)
        // Exactly one synced event reaches the home for the whole run.
        assertEquals(1, synced.size)
        // The syncing flag was seen true during the run and is false after it.
        assertTrue(true in homeSyncing && !app.syncCoordinator.homeDataSyncing.value)
    }

    @Test
    fun oneTypeSyncsFromTheDebugScreenAndKeepsTheNewestRecordTime() {
        start(connect = false)
        val coordinator = app.syncCoordinator
        val userId = AppHost.io { app.userRepository.getCurrentUser()!!.userId }
        // Without the ring nothing is read and no sync record is written.
        assertEquals("device_disconnected", AppHost.io { syncSleepRecords(mac, userId, coordinator.dataPersister!!) }.error)
        assertEquals(null, AppHost.io { coordinator.getRecord(mac, SyncDataType.SLEEP) })
        AppHost.connectBehindCheck(app, mac)
        val result = AppHost.io { syncSleepRecords(mac, userId, coordinator.dataPersister!!) }
        // After connecting, the same call succeeds and reports one sleep record.
        assertEquals(listOf(true, 1), listOf(result.success, result.recordCount))
        val record = AppHost.io { coordinator.getRecord(mac, SyncDataType.SLEEP)!! }
        // The sync record keeps the newest device record time the run reported, which must fall
        // within the last three hours (3 × 3,600,000 ms).
        assertEquals(result.deviceRecordAt, record.lastDeviceRecordAt)
        assertTrue(record.lastDeviceRecordAt!! > System.currentTimeMillis() - 3 * 3_600_000L)
        assertEquals(1, count("sleep_session"))
        // Polled rather than asserted, since the ring's sleep history may be cleared after
        // syncSleepRecords returns.
        AppHost.waitFor("sleep history deleted") { "deleteHealthHistoryData(1345)" in StandInRing.sent() }
    }

    @Test
    fun autoSyncRunsAfterConnectAndOnItsPeriodAndTellsTheHome() {
        start(connect = false)
        val synced = mutableListOf<Long>()
        app.appScope.launch { app.homeDataSyncedEvents.collect { synced += it } }
        // The app is put in the foreground before the ring connects; the connection then sets off
        // one sync.
        app._isAppForeground.value = true
        AppHost.connectBehindCheck(app, mac)
        // Polls until the connect sync has told the home once and the coordinator is idle again.
        AppHost.waitFor("connect sync") { synced.size == 1 && !app.syncCoordinator.isSyncing.value }
        assertEquals(2, count("heart_rate_record"))
        assertEquals(1, count("sleep_session"))
        // The history reads counted now must be unchanged after the next period, proving that run
        // read nothing for the types already synced.
        val reads = StandInRing.sent().count { it == "healthHistoryData(1286)" }
        // The next period: types already synced are not yet due, the home still hears of it.
        ScreenTools.idle(300_000)
        // The period's run still emits a second synced event even though it read nothing.
        AppHost.waitFor("periodic sync") { synced.size == 2 }
        assertEquals(reads, StandInRing.sent().count { it == "healthHistoryData(1286)" })
    }

    @Test
    fun syncIsThrottledAndSkippedWhileAMeasurementOrSportRuns() {
        start()
        val coordinator = app.syncCoordinator
        val syncing = mutableListOf<Boolean>()
        // Keeps every value of isSyncing so the test can see it went true during the first run.
        app.appScope.launch { coordinator.isSyncing.collect { syncing += it } }
        val first = AppHost.io { coordinator.manualSyncAll(mac, { _, _ -> }, emptySet()) {} }
        assertTrue(first.getValue(SyncDataType.HEART_RATE).success)
        assertTrue(true in syncing && !coordinator.isSyncing.value)
        // Within a minute of a success, and within 15 s of a run that found nothing, a manual sync waits.
        val again = AppHost.io { coordinator.manualSyncAll(mac, { _, _ -> }, emptySet()) {} }
        // Throttling is reported per type: heart rate and pressure both come back as throttled.
        assertEquals("throttled", again.getValue(SyncDataType.HEART_RATE).error)
        assertEquals("throttled", again.getValue(SyncDataType.PRESSURE).error)
        // The automatic check leaves heart rate out for the same reason.
        assertTrue(SyncDataType.HEART_RATE !in AppHost.io { coordinator.autoSyncCheck(mac) })

        AppHost.io { app.bleClient.measurementController.start(MeasurementType.HEART_RATE) }
        // A running heart-rate measurement refuses a sync with active_measurement.
        assertEquals("active_measurement", AppHost.io { coordinator.manualSyncSteps(mac) {} }.error)
        app.activeSportGuard.acquireForStart("s1", mac, 15, 0L)
        val busy = AppHost.io { coordinator.manualSyncAll(mac, { _, _ -> }, emptySet()) {} }
        // With the sport guard also taken, every type reports only active_sport, so the sport gate
        // outranks both throttling and the running measurement.
        assertEquals(setOf("active_sport"), busy.values.map { it.error }.toSet())
        // canManualSync also answers false for sleep while the sport guard is held.
        assertFalse(AppHost.io { coordinator.canManualSync(mac, SyncDataType.SLEEP) })
    }
}
