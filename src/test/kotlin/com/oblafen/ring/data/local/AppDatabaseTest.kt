/*
 * Opens a new database at schema 28 the way the app does and checks that each group of tables
 * stores and reads back its rows. The groups are health records, daily summaries, sleep, activity,
 * sport sessions with samples, devices and users, cloud sync state, ECG, and rules with analyses
 * and alerts. Each test writes through a DAO and asserts on the queries its callers use. These
 * include time-range reads, aggregates, pending-upload counts and upserts keyed by unique columns.
 * Test bodies run on Dispatchers.IO via io(), and tearDown closes and clears the shared instance
 * so the next test opens its own.
 */
package com.oblafen.ring.data.local

import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.data.local.entity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A fresh ring_db opened as the app opens it (AppDatabase.getInstance): each table group is written
 * through its DAO and read back through the queries its callers use.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    /**
     * Opened on first use inside a test body.
     */
    private val db by lazy { AppDatabase.getInstance(ApplicationProvider.getApplicationContext()) }
    private val u = 7L
    /**
     * The same short device id is used for every row in these tests.
     */
    private val d = "AA:BB"

    @After
    fun tearDown() = resetDatabaseSingleton()

    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun healthRecordsReadBackByTimeRange() = io {
        // The new file must already be at the current schema, 28. DatabaseUpgradeTest expects the
        // same number after migrating.
        assertEquals(28, db.openHelper.readableDatabase.version)
        val hr = HeartRateEntity("hr1", null, u, d, 1_000, 72, 0, "ring", 0, 1, 1)
        // The two readings are at 1,000 and 2,000 ms. The range 0..1,500 below returns only the
        // first, which shows that the bounds filter on timestamp.
        db.heartRateDao().upsertAll(listOf(hr, hr.copy(localId = "hr2", timestamp = 2_000, bpm = 80)))
        assertEquals(listOf(hr), db.heartRateDao().getRange(u, d, 0, 1_500))
        // The range 0..5,000 covers both readings, 72 and 80, so the max is 80.
        assertEquals(80, db.heartRateDao().getMaxBpm(u, d, 0, 5_000))
        val spo2 = BloodOxygenEntity("o1", null, u, d, 1_000, 97, 0, "ring", 0, 1, 1)
        db.bloodOxygenDao().upsert(spo2)
        // observeRange returns a Flow, and first() takes its current value.
        assertEquals(listOf(spo2), db.bloodOxygenDao().observeRange(u, d, 0, 5_000).first())
        val bp = BloodPressureEntity("b1", null, u, d, 1_000, 120, 80, 70, 0, "ring", 0, 1, 1)
        db.bloodPressureDao().upsert(bp)
        assertEquals(120, db.bloodPressureDao().getMaxSystolic(u, d, 0, 5_000))
        val hrv = HrvEntity("v1", null, u, d, 1_000, 45, null, 0, "ring", 0, 1, 1)
        db.hrvDao().upsert(hrv)
        assertEquals(listOf(hrv), db.hrvDao().findRealtimeSingles(u, d, 0, 5_000))
        db.pressureDao().upsert(PressureEntity("p1", null, u, d, 1_000, 40f, 1f, 45f, 1f, 1f, 30, 40, 0, "ring", 0, 1, 1))
        assertEquals(40f, db.pressureDao().getAvgPressure(u, d, 0, 5_000))
        db.temperatureDao().upsert(TemperatureEntity("t1", null, u, d, 1_000, 36.5f, 0, "ring", 0, 1, 1))
        assertEquals(36.5f, db.temperatureDao().getMaxTemperature(u, d, 0, 5_000))
        val sugar = BloodSugarEntity("s1", null, u, d, 1_000, 99, 5.5f, measureMode = 0, source = "ring",
            uploadStatus = 0, createdAt = 1, updatedAt = 1)
        db.bloodSugarDao().upsert(sugar)
        // With one row stored, the latest reading and the average both come from that row.
        assertEquals(sugar, db.bloodSugarDao().getLatest(u, d, 0, 5_000))
        assertEquals(5.5f, db.bloodSugarDao().getAvgMmol(u, d, 0, 5_000))
        val lipid = BloodLipidEntity("l1", null, u, d, 1_000, 4.2, "normal", 0, "ring", 0, 1, 1)
        db.bloodLipidDao().upsertAll(listOf(lipid))
        assertEquals(lipid, db.bloodLipidDao().findByIdentity(u, d, 1_000))
        val uric = UricAcidEntity("a1", null, u, d, 1_000, 320.0, "normal", 0, "ring", 0, 1, 1)
        db.uricAcidDao().upsertAll(listOf(uric))
        // After a1 is marked uploaded, the user has no pending uric acid rows.
        db.uricAcidDao().markUploaded(listOf("a1"), 9)
        assertEquals(0, db.uricAcidDao().countPending(u))
    }

    @Test
    fun dailySummariesKeepOneRowPerUserDeviceAndDay() = io {
        val hr = HeartRateDailySummaryEntity("h1", u, d, "2025-01-02", 70, 68, 90, 50, 70, 55, 10, 0, 1, 1)
        db.heartRateDailySummaryDao().upsert(hr)
        // Another localId for the same day replaces the row through the unique (userId, deviceId, dateKey).
        db.heartRateDailySummaryDao().upsert(hr.copy(localId = "h2", avgBpm = 66))
        // Only the second value, 66, comes back for the month, so the first row was replaced
        // rather than kept next to it.
        assertEquals(listOf(66), db.heartRateDailySummaryDao().getRange(u, d, "2025-01-01", "2025-01-31").map { it.avgBpm })
        db.bloodOxygenDailySummaryDao().upsert(BloodOxygenDailySummaryEntity("o", u, d, "2025-01-02", 97, 99, 95, 3, 0, 1, 1))
        assertEquals(97, db.bloodOxygenDailySummaryDao().getSummary(u, d, "2025-01-02")?.avgSpo2)
        db.bloodPressureDailySummaryDao().upsert(
            BloodPressureDailySummaryEntity("b", u, d, "2025-01-02", 120, 130, 110, 80, 85, 75, 3, 0, 1, 1)
        )
        assertEquals(130, db.bloodPressureDailySummaryDao().getSummary(u, d, "2025-01-02")?.maxSystolic)
        db.hrvDailySummaryDao().upsert(HrvDailySummaryEntity("v", u, d, "2025-01-02", 45, 60, 30, 3, 0, 1, 1))
        assertEquals(1, db.hrvDailySummaryDao().getRange(u, d, "2025-01-01", "2025-01-02").size)
        db.pressureDailySummaryDao().upsert(PressureDailySummaryEntity("p", u, d, "2025-01-02", 40f, 50f, 30f, 3, 0, 1, 1))
        assertEquals(50f, db.pressureDailySummaryDao().getByKey(u, d, "2025-01-02")?.maxPressure)
        db.temperatureDailySummaryDao().upsert(
            TemperatureDailySummaryEntity("t", u, d, "2025-01-02", 36.5f, 37f, 36f, 3, 0, 1, 1)
        )
        // The one temperature summary just written counts as pending.
        assertEquals(1, db.temperatureDailySummaryDao().countPending())
        db.sleepDailySummaryDao().upsert(SleepDailySummaryEntity("n", u, d, "2025-01-02", 420, 90, 250, 80, 10, 1, 0, 1, 1))
        assertEquals(420, db.sleepDailySummaryDao().getSummary(u, d, "2025-01-02")?.totalMinutes)
        db.bloodSugarDailySummaryDao().upsert(
            BloodSugarDailySummaryEntity("s", u, d, "2025-01-02", 5.5f, 7f, 4f, 3, uploadStatus = 0, createdAt = 1, updatedAt = 1)
        )
        assertEquals(5.5f, db.bloodSugarDailySummaryDao().getByKey(u, d, "2025-01-02")?.avgMmol)
        db.activityDailySummaryDao().upsert(ActivityDailySummaryEntity("a", u, d, "2025-01-02", 8000, 5600, 300, 0, 1, 1))
        assertEquals(8000, db.activityDailySummaryDao().getSummary(u, d, "2025-01-02")?.totalSteps)
        assertEquals(1, db.activityDailySummaryDao().countPending())
    }

    @Test
    fun sleepSessionsAndStagesReadBackByDate() = io {
        // A one-hour session with 60 total minutes, filed under the test's sleepDate.
        val night = SleepSessionEntity("n1", null, u, d, 0, 3_600_000, 60, 20, 30, 10, 0, "ring", 1, 1, 1, "2025-01-02")
        db.sleepSessionDao().upsert(night)
        val stage = SleepStageEntity("st1", "n1", u, d, 1, 0, 1_200_000, 20, "2025-01-02")
        db.sleepStageDao().upsertAll(listOf(stage))
        // A range whose start and end are the same day returns that day's sessions.
        assertEquals(listOf(night), db.sleepSessionDao().getByDateRange(u, d, "2025-01-02", "2025-01-02"))
        assertEquals(listOf(stage), db.sleepStageDao().getBySessions(u, d, listOf("n1")))
        // The sum over the day is just this session's 60 minutes.
        assertEquals(60, db.sleepSessionDao().getTotalSleepMinutesBySleepDate(u, d, "2025-01-02"))
        // The session is moved to the previous day and then marked dirty. Afterwards it counts
        // under the new date and as pending.
        db.sleepSessionDao().updateSleepDate(u, d, listOf("n1"), "2025-01-01", 5)
        db.sleepSessionDao().markDirtyBatch(u, d, listOf("n1"), 5)
        assertEquals(1, db.sleepSessionDao().countBySleepDate(u, d, "2025-01-01"))
        assertEquals(1, db.sleepSessionDao().countPending())
    }

    @Test
    fun activityRecordsSumOverTheirTimeRange() = io {
        val walk = ActivityRecordEntity("w1", null, u, d, 1_000, 2_000, 500, 350, 20, "ring", 0, 1, 1)
        // The second walk runs from 3,000 to 4,000 ms with 300 steps, so the total over 0..5,000
        // is 500 + 300 = 800.
        db.activityRecordDao().upsertAll(listOf(walk, walk.copy(localId = "w2", startTime = 3_000, endTime = 4_000, steps = 300)))
        assertEquals(800, db.activityRecordDao().getTotalSteps(u, d, 0, 5_000))
        // The range 0..2,500 holds only the first walk, which ends at 2,000.
        assertEquals(listOf(walk), db.activityRecordDao().getRange(u, d, 0, 2_500))
        assertEquals(2, db.activityRecordDao().countPending())
    }

    @Test
    fun sportSessionsAndSamplesFollowTheUploadGates() = io {
        // An active session with no end time, whose controlState is running.
        val active = SportSessionEntity(
            "s-active", u, d, "walk", 3, 1_000, null, 0, 0, 0, 0, null, null, null, "app", "active",
            null, null, null, null, createdAt = 1, updatedAt = 1, controlState = "running"
        )
        // The finished copy ends at 3,000, with status completed and controlState stopped.
        val done = active.copy(localId = "s-done", startTime = 2_000, endTime = 3_000, status = "completed", controlState = "stopped")
        db.sportSessionDao().upsert(active)
        db.sportSessionDao().upsert(done)
        // Only the running session counts as unfinished.
        assertEquals(listOf("s-active"), db.sportSessionDao().findUnfinishedSessions(u, d).map { it.localId })
        // Only finished sessions are pending for upload.
        assertEquals(listOf("s-done"), db.sportSessionDao().findPending(u, d, null, null, 10).map { it.localId })
        // update replaces the stored row, and getById reads back the new step count.
        db.sportSessionDao().update(done.copy(steps = 120))
        assertEquals(120, db.sportSessionDao().getById("s-done")?.steps)

        val sample = SportRealtimeSampleEntity(
            "r1", u, d, "s-done", "walk", 3, 2_000, 17_000, 3, 90, 80, 100, 20, 1, 15,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, 1, 1
        )
        // The sample is read back by its session id and 2,000.
        db.sportRealtimeSampleDao().upsert(sample)
        assertEquals(sample, db.sportRealtimeSampleDao().getBucket("s-done", 2_000))
        // A sample waits for its session's upload to be acknowledged.
        assertEquals(0, db.sportRealtimeSampleDao().countPending(u, d))
        // Once the parent session is marked acknowledged, the sample becomes pending.
        db.sportSessionDao().markUploadStatuses(listOf("s-done"), SPORT_UPLOAD_ACKED)
        assertEquals(listOf("r1"), db.sportRealtimeSampleDao().findPending(u, d, null, null, 10).map { it.localId })
        // Blocking by parent session id changes the one sample and returns that count.
        assertEquals(1, db.sportRealtimeSampleDao().markBlockedByParentSessionIds(listOf("s-done")))
        assertEquals(SPORT_UPLOAD_BLOCKED, db.sportRealtimeSampleDao().getBySession("s-done").single().uploadStatus)
    }

    @Test
    fun deviceUserAndAppStateRoundTrip() = io {
        val ring = DeviceEntity(
            d, u, d, "Ring", null, null, null, null, 80, null, true, false, 5, null, null, null, null, 0, 1, 1
        )
        db.deviceDao().upsert(ring)
        // The second device is a copy under CC:DD that connected later, at 9.
        db.deviceDao().upsert(ring.copy(deviceId = "CC:DD", macAddress = "CC:DD", lastConnectedAt = 9))
        // d is set explicitly as the auto-connect target, so findAutoConnectTarget returns d even
        // though CC:DD connected more recently.
        db.deviceDao().setAutoConnectTarget(u, d, 10)
        assertEquals(d, db.deviceDao().findAutoConnectTarget(u)?.deviceId)
        // After the user disconnects CC:DD, the bound list holds only d.
        db.deviceDao().markUserDisconnected("CC:DD", 11, "user")
        assertEquals(listOf(d), db.deviceDao().getBoundDevices(u).map { it.deviceId })
        db.deviceDao().updateBattery(d, 55, 12)
        assertEquals(55, db.deviceDao().getDevice(d)?.batteryPercent)

        db.deviceCapabilityDao().upsertAll(
            listOf(DeviceCapabilityEntity("c1", d, "ecg", "supported", createdAt = 1, updatedAt = 1),
                DeviceCapabilityEntity("c2", d, "hrv", "unknown", createdAt = 1, updatedAt = 1))
        )
        // Only the supported capability is emitted. countDetected is 1, so the unknown state does
        // not count as detected.
        assertEquals(listOf("ecg"), db.deviceCapabilityDao().observeSupported(d).first().map { it.functionKey })
        assertEquals(1, db.deviceCapabilityDao().countDetected(d))
        db.deviceAuthorizationDao().upsert(DeviceAuthorizationEntity(d, "b", "Brand", null, null, 1, 1))
        assertEquals("Brand", db.deviceAuthorizationDao().getByMac(d)?.brandName)
        db.deviceConnectionHistoryDao().upsert(DeviceConnectionHistoryEntity("h1", u, d, d, 5, null, null, 1, 0, null, 1, 1))
        assertEquals(1, db.deviceConnectionHistoryDao().getRecent(d, 5).size)

        val guest = UserProfileEntity(localUserId = u, serverUserId = null, accountType = "guest", nickname = null,
            phone = null, avatarUrl = null, heightCm = 170, weightKg = 60, sex = 1, age = 30, skinColor = 2,
            pendingDeviceSync = false, revision = 1, createdAt = 1, updatedAt = 1)
        db.userProfileDao().upsert(guest)
        val registered = guest.copy(serverUserId = "srv-1", accountType = "registered", revision = 2)
        var saved = false
        // switchCurrentForLogin runs the given block, which sets saved here, and leaves the
        // registered profile as the current one.
        db.userProfileDao().switchCurrentForLogin(guest, registered) { saved = true }
        assertTrue(saved)
        assertEquals(registered, db.userProfileDao().findCurrent())
        val state = AppStateEntity(onboardingCompleted = true, userInfoSetupCompleted = true,
            deviceBindingCompleted = false, revision = 1, updatedAt = 1)
        db.appStateDao().upsert(state)
        assertEquals(state, db.appStateDao().findCurrent())
    }

    @Test
    fun cloudSyncStateRoundTrip() = io {
        db.syncTaskDao().upsert(SyncTaskEntity("heart_rate", null, 0, nextRetryAt = null, lastError = null, createdAt = 1, updatedAt = 1))
        db.syncTaskDao().markFailed("heart_rate", 3, 50, "timeout", 20)
        // After markFailed, the task is hidden at now 40 and returned at now 60 with retryCount 1.
        // This shows that 50 acts as the earliest retry time.
        assertTrue(db.syncTaskDao().getPendingTasks(now = 40).isEmpty())
        assertEquals(1, db.syncTaskDao().getPendingTasks(now = 60).single().retryCount)

        db.dataSyncRecordDao().insertIfAbsent(DataSyncRecordEntity("r1", d, "sleep", createdAt = 1, updatedAt = 1))
        // One markSuccess leaves lastSuccessAt 30, lastDeviceRecordAt 25, lastRecordCount 4 and
        // totalSuccess 1.
        db.dataSyncRecordDao().markSuccess(d, "sleep", 30, 30, 25, 4, 30)
        val record = db.dataSyncRecordDao().get(d, "sleep")!!
        assertEquals(listOf<Any?>(30L, 25L, 4, 1), listOf(record.lastSuccessAt, record.lastDeviceRecordAt, record.lastRecordCount, record.totalSuccess))

        db.cloudSyncBatchDao().upsert(CloudSyncBatchEntity("b1", "heart_rate", d, null, "[]", 0, 0, 0, null, null, null, 1, 1))
        db.cloudSyncBatchDao().updateState("b1", status = 3, attemptCount = 1, nextRetryAt = 10, httpStatus = 500,
            errorCode = null, errorMessage = null, updatedAt = 5)
        // The batch, now in state 3 with retry time 10, is found with arguments 3 and 10 and
        // carries the recorded HTTP 500.
        assertEquals(500, db.cloudSyncBatchDao().findReadyForRetry(3, 10)?.lastHttpStatus)
        assertEquals(1, db.cloudSyncBatchDao().countByState(3))

        db.cloudOutboxDao().updateOrMarkPending("profile", "7", 0, 5, "{}", 5)
        // A second call for the same type and aggregate keeps a single row in state 0 and replaces
        // its payload.
        db.cloudOutboxDao().updateOrMarkPending("profile", "7", 0, 6, "{\"a\":1}", 6)
        assertEquals(1, db.cloudOutboxDao().countByTypeAggregateAndState("profile", "7", 0))
        assertEquals("{\"a\":1}", db.cloudOutboxDao().findReadyForUpload(0, 10)?.payloadJson)
    }

    @Test
    fun ecgRecordsReadBackAndLeaveTheCloudQueueWhenUploaded() = io {
        val ecg = EcgRecordEntity(
            "e1", "c1", u, d, 1_000, 31_000, 30, 70, null, null, 40, null, null, null, false, null, null,
            null, null, null, null, null, 16, null, 100, 50, "e1.json", "e1.png", 0, 0, 0, null, null, null, "ring", 0, 1, 1
        )
        db.ecgRecordDao().upsert(ecg)
        assertEquals(ecg, db.ecgRecordDao().getByClientRecordId("c1"))
        assertEquals(listOf(ecg), db.ecgRecordDao().getRange(u, d, 0, 5_000))
        // A new record counts as a pending cloud upload until updateCloudUploadState stores its
        // upload state and server id.
        assertEquals(1, db.ecgRecordDao().countPendingCloudUploads())
        db.ecgRecordDao().updateCloudUploadState("e1", 1, 1, "srv-e1", null, 9)
        assertEquals(0, db.ecgRecordDao().countPendingCloudUploads())
        assertEquals("srv-e1", db.ecgRecordDao().getById("e1")?.serverRecordId)
    }

    @Test
    fun rulesAnalysesAndAlertsRoundTrip() = io {
        // Ensuring the defaults twice keeps one rule per type and version.
        db.bloodSugarRuleConfigDao().insertIgnore(BloodSugarRuleDefaults.entities())
        db.bloodSugarRuleConfigDao().insertIgnore(BloodSugarRuleDefaults.entities().map { it.copy(localId = it.localId + "_again") })
        // The count is read with raw SQL because it checks the rows in the table, which getActive
        // would not show.
        val rules = db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM blood_sugar_rule_config")
            .use { it.moveToFirst(); it.getInt(0) }
        // The _again copies differ only in localId and are all ignored, so 3 rows remain.
        assertEquals(3, rules)
        assertEquals(BloodSugarRuleDefaults.WEEKLY_CONFIG_JSON, db.bloodSugarRuleConfigDao().getActive("weekly")?.configJson)
        assertEquals("1.0.0", db.bloodSugarRuleConfigDao().getByVersion("daily", "1.0.0")?.version)

        db.healthRuleConfigDao().insert(HealthRuleConfigEntity(ruleKey = "hr_high", metricType = "heart_rate",
            ruleName = null, conditionJson = "{}", adviceJson = "{}"))
        // The id is generated on insert, so it is above 0.
        assertTrue(db.healthRuleConfigDao().getRuleByKey("hr_high")!!.id > 0)
        assertEquals(1, db.healthRuleConfigDao().getRulesByMetricType("heart_rate").size)
        db.dailyAnalysisDao().insert(DailyAnalysisEntity(userId = "7", deviceId = d, metricType = "sleep",
            analysisDate = "2025-01-02", score = 88, status = "ok", resultJson = "{}"))
        assertEquals(88, db.dailyAnalysisDao().getAnalysis("7", "sleep", analysisDate = "2025-01-02")?.score)
        db.alertRecordDao().insert(AlertRecordEntity(userId = "7", deviceId = d, ruleKey = "hr_high",
            metricType = "heart_rate", lastNotifyTime = 5))
        assertEquals(5L, db.alertRecordDao().getRecord("7", "hr_high")?.lastNotifyTime)
        // A new alert record is pending upload.
        assertFalse(db.alertRecordDao().getPendingUpload("7").isEmpty())
    }
}
