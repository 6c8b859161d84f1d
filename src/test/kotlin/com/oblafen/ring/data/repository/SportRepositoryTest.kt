/*
 * Walks the sport repository through a workout's start and stop command protocol on the app's
 * database, then checks its history queries. Each state change names the stateVersion or
 * commandGeneration and the attempt id of the row it read, and gets back the updated session,
 * whose values feed the next call. The repository returns null where it refuses a change. The
 * accepted order is create, claim start, mark sent, record result, samples, request stop, claim
 * stop, mark sent, record result, confirm quiet, release demand, finish.
 */
package com.oblafen.ring.data.repository

import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.SportRealtimeData
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.resetDatabaseSingleton
import com.oblafen.ring.domain.sport.SportControlState
import com.oblafen.ring.domain.sport.SportSessionStatus
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SportRepositoryImpl as the app builds it, on a real ring_db. */
@RunWith(RobolectricTestRunner::class)
class SportRepositoryTest {
    private val db by lazy { AppDatabase.getInstance(ApplicationProvider.getApplicationContext()) }
    private val repo by lazy { SportRepositoryImpl(db, DispatcherProvider()) }
    private val u = 7L
    private val d = "AA:BB:CC:DD:EE:01"
    /**
     * A fixed epoch-millisecond start, so durations follow from offsets of it.
     */
    private val t0 = 1_800_000_000_000L

    @After
    fun tearDown() = resetDatabaseSingleton()

    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun sessionRunsThroughItsStartAndStopCommandsToACompletedWorkout() = io {
        val id = repo.createSessionIfAbsent(u, d, "outdoor_run", 15, t0).localId
        // A second create for the same user, device and type returns the existing session.
        assertEquals(id, repo.createSessionIfAbsent(u, d, "outdoor_run", 15, t0 + 5).localId)
        // A claim names the version it read; a stale one is refused.
        assertNull(repo.claimStartAttempt(id, 5, "a1", t0 + 1))
        // A new session is at version 0; the claim's generation and the attempt id a1 tie the sent
        // command and its result to this claim.
        val claimed = repo.claimStartAttempt(id, 0, "a1", t0 + 1)!!
        repo.markCommandSent(id, claimed.commandGeneration, "a1", "start", t0 + 2)
        repo.recordStartResult(id, claimed.commandGeneration, "a1", "success", t0 + 3)
        assertEquals(SportControlState.RUNNING, repo.observeSession(id).first()!!.controlState)

        // Both samples land in one bucket: count 2, heart rate (120 + 140) / 2 = 130, steps 900 -
        // 100 = 800.
        repo.appendRealtimeSample(id, SportRealtimeData(heartRate = 120, sportSteps = 100, recordTime = 10, updatedAt = t0 + 10_000))
        repo.appendRealtimeSample(id, SportRealtimeData(heartRate = 140, sportSteps = 900, recordTime = 600, updatedAt = t0 + 11_000))
        val bucket = repo.observeRealtimeSamples(id).first().single()
        assertEquals(listOf(2, 130, 800), listOf(bucket.sampleCount, bucket.heartRateAvg, bucket.stepDelta))

        var s = repo.requestStop(id, t0 + 600_000)!!
        // 600 s is the 600_000 ms since t0; steps are the last sample's 900 and the heart rate
        // average is 130.
        assertEquals(listOf(600, 900, 130), listOf(s.durationSeconds, s.steps, s.avgHeartRate))
        s = repo.claimStopAttempt(id, s.stateVersion, "a2", t0 + 600_001)!!
        s = repo.markCommandSent(id, s.commandGeneration, "a2", "stop", t0 + 600_002)!!
        s = repo.recordStopResult(id, s.commandGeneration, "a2", "success", null, null, t0 + 600_003)!!
        // A session is finished only once the ring is quiet and realtime data released.
        assertNull(repo.finishStoppedSession(id, s.stateVersion, SportSessionStatus.COMPLETED, t0 + 700_000))
        // Each call returns a session with a new stateVersion, which the next call must name.
        s = repo.confirmMonitoringQuiet(id, s.stateVersion, t0 + 660_000)!!
        s = repo.releaseSportRealtimeDemand(id, s.stateVersion, t0 + 661_000)!!
        s = repo.finishStoppedSession(id, s.stateVersion, SportSessionStatus.COMPLETED, t0 + 700_000)!!
        assertEquals(listOf("completed", "stopped"), listOf(s.status, s.controlState))
        assertEquals(listOf(id), repo.observeSessions(u, d, t0 - 1, t0 + 1_000_000).first().map { it.localId })
    }

    @Test
    fun historyHidesInvalidWorkoutsAndStepHistoryFeedsTheDailyTrend() = io {
        val kept = repo.createSessionIfAbsent(u, d, "outdoor_run", 15, t0)
        // Rows written straight to the DAO: a completed run, and an invalid one at t0 + 10 that
        // history must hide.
        db.sportSessionDao().upsert(kept.copy(status = "completed", controlState = "stopped", durationSeconds = 900, steps = 1_500))
        db.sportSessionDao().upsert(kept.copy(localId = "short", startTime = t0 + 10, status = "invalid", controlState = "stopped"))
        assertEquals(listOf(kept.localId), repo.observeSessionsByUser(u, t0 - 1, t0 + 1_000).first().map { it.localId })

        val day = LocalDate.now().minusDays(1)
        val start = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // One step record gives one day row; 95.6 calories show as 95.
        assertEquals(1, repo.syncActivityDailyFromHistory(u, d, listOf(BleStepRecord(start + 60_000, start + 120_000, 3_000, 2_100, 95.6))))
        val trend = repo.observeActivityDailyWithRealtimeCompensation(u, d, start, start + 86_399_999).first().single()
        assertEquals(listOf(day.toString(), "3000", "2100", "95"), listOf(trend.dateKey, "${trend.totalSteps}", "${trend.totalDistance}", "${trend.totalCalories}"))
    }
}
