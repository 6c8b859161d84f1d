/*
 * Drives whole workouts through the app's sport controller while StandInRing records each command
 * sent to the ring and streams sport packets back. Results are checked in ring_db and in the
 * controller's state flows. Each test boots RingApp through start, which connects the ring unless
 * told not to. The recovery test instead seeds ring_db through the sport repository before
 * booting, so the app finds an unfinished workout at startup. Packets and command outcomes arrive
 * asynchronously, so states are polled with AppHost.waitFor. The app's activeSportGuard is what
 * refuses other ring commands and syncs while a session runs.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.repository.SportRepositoryImpl
import com.oblafen.ring.data.user.LegacyUserMigrationCoordinator
import com.oblafen.ring.data.user.LegacyUserPreferencesDataSource
import com.oblafen.ring.data.user.RoomLocalIdentityBootstrapStore
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportRuntimeState
import com.oblafen.ring.domain.sport.SportSession
import com.oblafen.ring.domain.sport.SportSessionStatus
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.yucheng.ycbtsdk.StandInRing
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sport jobs through RingApp's sport controller and orchestrator, against the stand-in ring and a real ring_db. */
@RunWith(RobolectricTestRunner::class)
class SportJobsTest {
    @get:Rule val host = HostRule()
    private val mac = "C1:2B:3C:4D:5E:6F"
    private lateinit var app: RingApp

    /**
     * takeIf turns the MAC into null when connect is false, so the app starts with no ring
     * connected and a connection must be made later, as AppHost.connectBehindCheck does.
     */
    private fun start(connect: Boolean = true) {
        app = AppHost.startWithSync(mac.takeIf { connect })
    }

    /**
     * Reads the highest stored rawStepEnd for one session straight from the database, so a wait on
     * it passes only once a sample reaching that step count has been saved.
     */
    private fun maxStep(sessionId: String): Int =
        AppDatabase.getInstance(app).openHelper.readableDatabase
            .query("SELECT MAX(rawStepEnd) FROM sport_realtime_sample WHERE sessionId = ?", arrayOf(sessionId))
            .use { it.moveToFirst(); it.getInt(0) }

    /**
     * Builds the fields of one streamed sport packet: a fixed heart rate of 120 plus the given
     * cumulative step count and record time.
     */
    private fun packet(steps: Int, time: Int) = mapOf("heartRate" to 120, "sportSteps" to steps, "recordTime" to time)

    @Test
    fun aWorkoutStartsPausesResumesAndStopsOnTheRingWithItsSamplesSaved() {
        start()
        val controller = app.sportController.value!!
        val ended = mutableListOf<SportSession>()
        // The collector is launched before any command so the session that stopSport ends is not
        // missed; ended.single() later proves exactly one session was emitted.
        app.appScope.launch { controller.sessionEvents.collect { ended += it } }

        val started = AppHost.io { controller.startSport(AppSportType.OUTDOOR_RUN) }
        val id = (started as RingResult.Success).data.sessionId
        assertTrue("appRunMode(1,15)" in StandInRing.sent())
        assertEquals(SportRuntimeState.RUNNING, controller.runtimeState.value)
        // The ring streams its two sport packets (40 and 85 steps).
        AppHost.waitFor("samples") { maxStep(id) == 85 }

        // Pause and resume return Success(Unit), but the ring's confirmation arrives later and is
        // polled through pauseConfirmed.
        assertEquals(RingResult.Success(Unit), AppHost.io { controller.pauseSport(id) })
        AppHost.waitFor("paused") { controller.activeSession.value?.pauseConfirmed == true }
        StandInRing.sendRealData(1549, packet(120, 60))
        // The live value follows the ring even while paused; only the stored samples leave the
        // paused stretch out.
        AppHost.waitFor("paused packet") { app.sportControllerRealtimeData.value?.sportSteps == 120 }
        assertEquals(RingResult.Success(Unit), AppHost.io { controller.resumeSport(id) })
        AppHost.waitFor("resumed") { controller.activeSession.value?.pauseConfirmed == false }
        StandInRing.sendRealData(1549, packet(130, 62))
        AppHost.waitFor("resume packet") { app.sportControllerRealtimeData.value?.sportSteps == 130 }
        StandInRing.sendRealData(1549, packet(150, 150))
        // Steps and time made while paused (85 to 130 steps, 2 to 62 s) are left out.
        AppHost.waitFor("compensated sample") { maxStep(id) == 105 }

        assertTrue(AppHost.io { controller.stopSport(id) } is RingResult.Success)
        AppHost.waitFor("completed") { ended.any { it.sessionId == id } }
        val done = ended.single()
        // The finished session keeps the compensated totals: 150 − (130 − 85) = 105 steps and 150
        // − (62 − 2) = 90 seconds.
        assertEquals(listOf(SportSessionStatus.COMPLETED, 105, 90), listOf(done.status, done.steps, done.durationSeconds))
        // With the start command filtered out, these run-mode commands must have reached the ring
        // in exactly this order and no others.
        assertEquals(listOf("appRunMode(2,15)", "appRunMode(3,15)", "appRunMode(4,15)", "appRunMode(0,15)"),
            StandInRing.sent().filter { it.startsWith("appRunMode(") && it != "appRunMode(1,15)" })
        assertEquals(SportRuntimeState.IDLE, controller.runtimeState.value)
        // Stopping must also release the guard, or other ring commands and syncs would stay
        // refused.
        assertTrue(!app.activeSportGuard.isActive())
    }

    @Test
    fun aWorkoutCutOffByAnAppRestartIsRecoveredWithAPrompt() {
        val context = RingApp.instance!!
        val db = AppDatabase.getInstance(context)
        // The last run: a bound ring, and a workout whose pause reached the ring just before the process ended.
        val id = AppHost.io {
            // The bootstrap yields the local user whose id owns the seeded device and session
            // rows.
            val user = LegacyUserMigrationCoordinator(LegacyUserPreferencesDataSource(context), RoomLocalIdentityBootstrapStore(db))
                .bootstrap().getOrThrow().user.userId
            // Ten minutes (600,000 ms) before now, so the seeded workout predates this start.
            val t = System.currentTimeMillis() - 600_000
            db.deviceDao().upsert(DeviceEntity(mac, user, mac, "Ring R1", null, null, null, null, null, null, true, true, t, null, null, null, null, 0, t, t))
            val repo = SportRepositoryImpl(db, DispatcherProvider())
            // Each step passes the stateVersion or commandGeneration from the session the previous
            // step returned, and the !! fails setup at once if any step is refused.
            var s = repo.createSessionIfAbsent(user, mac, "outdoor_run", 15, t)
            s = repo.claimStartAttempt(s.localId, s.stateVersion, "a1", t)!!
            repo.markCommandSent(s.localId, s.commandGeneration, "a1", "start", t)
            s = repo.recordStartResult(s.localId, s.commandGeneration, "a1", "success", t)!!
            s = repo.requestPauseState(s.localId, true, t + 1)!!
            s = repo.claimPauseAttempt(s.localId, s.stateVersion, "a2", t + 1)!!
            repo.markCommandSent(s.localId, s.commandGeneration, "a2", "pause", t + 1)
            repo.recordCommandOutcome(s.localId, s.commandGeneration, "a2", "pause", "success", t + 2)!!.localId
        }
        // Booting without a connection leaves the recovered session waiting for the ring, hence
        // RECONNECTING below.
        start(connect = false)
        val controller = app.sportController.value!!
        AppHost.waitFor("recovery prompt") { controller.recoveryPrompt.value != null }
        assertEquals(id, controller.recoveryPrompt.value!!.sessionId)
        // The guard is restored from the database as active and paused for the same session.
        assertEquals(listOf(true, id, ActiveSportGuardState.PHASE_PAUSED), app.activeSportGuard.state.value.let { listOf(it.active, it.sessionId, it.phase) })
        assertEquals(true, controller.activeSession.value!!.pauseConfirmed)
        assertEquals(SportRuntimeState.RECONNECTING, controller.runtimeState.value)
        // Acknowledging returns true for the prompted session and clears the prompt.
        assertTrue(controller.acknowledgeRecovery(id))
        assertEquals(null, controller.recoveryPrompt.value)
    }

    @Test
    fun otherRingCommandsWaitWhileAWorkoutRuns() {
        start(connect = false)
        val controller = app.sportController.value!!
        // The refused start holds nothing, since the start after connecting succeeds.
        assertEquals(RingResult.Disconnected, AppHost.io { controller.startSport(AppSportType.INDOOR_CYCLE) })
        AppHost.connectBehindCheck(app, mac)
        val id = (AppHost.io { controller.startSport(AppSportType.INDOOR_CYCLE) } as RingResult.Success).data.sessionId
        // A second start while one runs returns Busy rather than replacing the running session.
        assertEquals(RingResult.Busy, AppHost.io { controller.startSport(AppSportType.OUTDOOR_RUN) })
        // A setting command and a sync are both refused while the sport runs, and neither reaches
        // the ring, as the check below shows.
        assertTrue(AppHost.io { app.bleClient.settingHandWear(1) } is RingResult.Failed)
        assertEquals("active_sport", AppHost.io { app.syncCoordinator.manualSyncSteps(mac) {} }.error)
        assertTrue("settingHandWear(1)" !in StandInRing.sent() && "healthHistoryData(1282)" !in StandInRing.sent())

        AppHost.io { controller.stopSport(id) }
        // The guard may still be held when stopSport returns, so it is polled before the setting
        // command is retried.
        AppHost.waitFor("sport over") { !app.activeSportGuard.isActive() }
        // Once the guard is free, the same command goes through and reaches the ring.
        assertEquals(RingResult.Success(true), AppHost.io { app.bleClient.settingHandWear(1) })
        assertTrue("settingHandWear(1)" in StandInRing.sent())
    }
}
