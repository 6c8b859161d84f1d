/*
 * Exercises the health repository on the app's database: readings of each kind are written through
 * its upsert calls and read back through its observers, daily summaries and the sync task table.
 * Most cases place readings on yesterday in the system time zone, so the whole day lies in the
 * past and its day key is yesterday's ISO date. The step case uses today, because the repository's
 * today summary reads that day.
 */
package com.oblafen.ring.data.repository

import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.resetDatabaseSingleton
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HealthRepositoryImpl as the app builds it, on a real ring_db. */
@RunWith(RobolectricTestRunner::class)
class HealthRepositoryTest {
    private val db by lazy { AppDatabase.getInstance(ApplicationProvider.getApplicationContext()) }
    private val repo by lazy { HealthRepositoryImpl(db, DispatcherProvider()) }
    private val u = 7L
    private val d = "AA:BB:CC:DD:EE:01"
    private val day = LocalDate.now().minusDays(1)
    private val key = day.toString()
    /**
     * Local midnight of that day in epoch milliseconds; readings are placed as offsets of hour
     * from it.
     */
    private val dayStart = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private val hour = 3_600_000L

    @After
    fun tearDown() = resetDatabaseSingleton()

    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    /**
     * A heart rate reading at a given time for the fixed user and device, with an empty local id.
     */
    private fun hr(at: Long, bpm: Int) = HeartRateEntity("", null, u, d, at, bpm, 0, "device_history", createdAt = 1, updatedAt = 1)

    @Test
    fun readingsAreStoredOncePerTimestampWithTheirDaySummaryAndAnUploadTask() = io {
        val batch = listOf(hr(dayStart + 10 * hour, 70), hr(dayStart + 11 * hour, 80), hr(dayStart + 12 * hour, 90))
        // The first reading is passed twice; the repository reports 3 written, one per timestamp.
        assertEquals(3, repo.upsertHeartRates(batch + batch.first()))
        val stored = repo.observeHeartRate(u, d, dayStart, dayStart + 24 * hour).first()
        // Newest first: 12:00, 11:00, 10:00.
        assertEquals(listOf(90, 80, 70), stored.map { it.bpm })
        val summary = repo.observeHeartRateDailySummary(u, d, key, key).first().single()
        // Average (70 + 80 + 90) / 3 = 80, maximum 90, minimum 70, count 3.
        assertEquals(listOf(80, 90, 70, 3), listOf(summary.avgBpm, summary.maxBpm, summary.minBpm, summary.count))
        // The heart_rate upload task points at the newest stored row, the 90 bpm reading at 12:00.
        assertEquals(stored.first().localId, db.syncTaskDao().getByType("heart_rate")?.latestRecordLocalId)
    }

    @Test
    fun aBloodOxygenOrStressReadingSyncedAgainUnderAnotherModeReplacesTheStoredRow() = io {
        // Both kinds are written twice at the same moment, mode 1 then mode 0; only one row per
        // kind may remain, and it holds mode 0.
        val at = dayStart + 10 * hour
        fun spo2(mode: Int) = BloodOxygenEntity("", null, u, d, at, 97, mode, "device_history", createdAt = 1, updatedAt = 1)
        fun stress(mode: Int) = PressureEntity("", null, u, d, at, 40f, 1f, 50f, 1f, 1f, 50, 40, mode, "device_history", createdAt = 1, updatedAt = 1)
        repo.upsertBloodOxygen(listOf(spo2(1)))
        repo.upsertBloodOxygen(listOf(spo2(0)))
        repo.upsertPressure(listOf(stress(1)))
        repo.upsertPressure(listOf(stress(0)))
        assertEquals(listOf(0), db.bloodOxygenDao().observeRange(u, d, dayStart, at + hour).first().map { it.measureMode })
        assertEquals(listOf(0), db.pressureDao().observeRange(u, d, dayStart, at + hour).first().map { it.measureMode })
    }

    @Test
    fun stepsGiveTheDayTotalsWhichRealtimeTotalsOnlyRaise() = io {
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val steps = ActivityRecordEntity("", null, u, d, today + 60_000, today + 120_000, 1_200, 900, 45, "device_history", createdAt = 1, updatedAt = 1)
        // The same record passed twice counts as one.
        assertEquals(1, repo.upsertSteps(listOf(steps, steps)))
        assertEquals(listOf(1_200, 900, 45), repo.getTodayStepSummary(u, d)!!.let { listOf(it.totalSteps, it.totalDistanceMeters, it.totalCaloriesKcal) })
        // Realtime totals raise steps from 1200 to 2000 and calories from 45 to 80, but 800 metres
        // is below the stored 900, which stays.
        repo.upsertRealtimeActivitySummary(u, d, 2_000, 800, 80, System.currentTimeMillis())
        assertEquals(listOf(2_000, 900, 80), repo.getTodayStepSummary(u, d)!!.let { listOf(it.totalSteps, it.totalDistanceMeters, it.totalCaloriesKcal) })
    }

    @Test
    fun sleepWithStagesGivesTheNightItsScoreAndHeartRateSummary() = io {
        // Asleep 00:00-07:00 of the day, with a minute awake at 03:00; resting heart rate is read
        // from the slowest in-sleep readings, the awake average from the rest of the day.
        repo.upsertHeartRates((0 until 6).map { hr(dayStart + it * hour + 1_800_000, 50 + it) } +
            listOf(hr(dayStart + 10 * hour, 80), hr(dayStart + 14 * hour, 90)))
        val end = dayStart + 7 * hour
        val session = SleepSessionEntity("n1", null, u, d, dayStart, end, 420, 120, 240, 59, 1, "device_history",
            createdAt = 1, updatedAt = 1, sleepDate = SleepSessionEntity.calcSleepDate(end))
        // Stage length in whole minutes from its bounds; each stage carries the session's sleep
        // date.
        fun stage(type: Int, from: Long, to: Long) = SleepStageEntity("s$from", "n1", u, d, type, from, to, ((to - from) / 60_000).toInt(), session.sleepDate)
        // Three hours of type 1, the one-minute type 3 stage at 03:00, then type 2 up to 07:00.
        val stages = listOf(stage(1, dayStart, dayStart + 3 * hour), stage(3, dayStart + 3 * hour, dayStart + 3 * hour + 60_000),
            stage(2, dayStart + 3 * hour + 60_000, end))
        // One session stored; 420 minutes is the 7 hours from 00:00 to 07:00.
        assertEquals(1, repo.upsertSleepSessions(listOf(session), stages))

        assertEquals(listOf("n1"), repo.observeSleep(u, d, session.sleepDate, session.sleepDate).first().map { it.localId })
        assertEquals(3, repo.observeSleepStagesByDate(u, d, session.sleepDate, session.sleepDate).first().size)
        assertNotNull(repo.observeSleepScore(u, d, session.sleepDate).first())
        assertEquals(420, db.sleepDailySummaryDao().getSummary(u, d, session.sleepDate)!!.totalMinutes)
        val summary = repo.getHeartRateSummary(u, d, dayStart, dayStart + 24 * hour)!!
        // Latest and maximum are the 90 at 14:00, awake average (80 + 90) / 2 = 85, resting the
        // slowest in-sleep reading, 50.
        assertEquals(listOf(90, 90, 85, 50), listOf(summary.latestBpm, summary.maxBpm, summary.awakeAvgBpm, summary.restingBpm))
        val daily = repo.observeHeartRateDailySummary(u, d, key, key).first().single()
        assertEquals(listOf(85, 50), listOf(daily.awakeAvgBpm, daily.restingBpm))
    }

    @Test
    fun bloodSugarDaysAreSummarisedAgainstTheDailyRule() = io {
        // The mg/dL value is mmol times 18, truncated; for example 5.5 gives 99.
        fun sugar(at: Long, mmol: Float) = BloodSugarEntity("", null, u, d, at, (mmol * 18).toInt(), mmol, measureMode = 0,
            source = "device_history", createdAt = 1, updatedAt = 1)
        val other = dayStart - 24 * hour
        // Fifteen readings half an hour apart from midnight: yesterday at 5.5 mmol, the day before
        // at 11.
        repo.upsertBloodSugar((0..14).map { sugar(dayStart + it * 1_800_000L, 5.5f) })
        repo.upsertBloodSugar((0..14).map { sugar(other + it * 1_800_000L, 11f) })
        val summaries = repo.observeBloodSugarDailySummary(u, d, LocalDate.now().minusDays(2).toString(), LocalDate.now().toString()).first()
        // Sorted by date, the day before (11 mmol) is abnormal and yesterday (5.5 mmol) is stable.
        assertEquals(listOf("abnormal", "stable"), summaries.sortedBy { it.dateKey }.map { it.bloodSugarLevel })
        // Rebuilding counts the two days that have readings.
        assertEquals(2, repo.rebuildBloodSugarDailySummaries())
    }
}
