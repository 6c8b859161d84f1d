/*
 * Runs three paths on the real database with the bundled rule assets: seeding the health rules,
 * scoring one day from raw readings, and turning stored analyses into home-report text. Every test
 * body runs on Dispatchers.IO through io(). tearDown closes and clears the shared database
 * instance, so the next test opens its own. The scoring test must seed rules and a profile before
 * it writes readings through HealthRepositoryImpl. Only after that does it run
 * DailyHealthAnalysisCoordinator, whose output is then read back through the DAOs.
 */
package com.oblafen.ring.data.health

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.health.analysis.AndroidAiComparisonTextProvider
import com.oblafen.ring.data.health.analysis.AssetHealthRuleContentResolver
import com.oblafen.ring.data.health.analysis.DailyHealthAnalysisCoordinator
import com.oblafen.ring.data.health.analysis.DailyHealthAnalysisResultBuilder
import com.oblafen.ring.data.health.analysis.DailyHealthOverallScoreResult
import com.oblafen.ring.data.health.analysis.DefaultAiAnalysisTextResolver
import com.oblafen.ring.data.health.analysis.HealthRuleConfigAssetImporter
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.*
import com.oblafen.ring.data.local.resetDatabaseSingleton
import com.oblafen.ring.data.repository.AiAnalysisRepositoryImpl
import com.oblafen.ring.data.repository.DeviceCapabilityRepositoryImpl
import com.oblafen.ring.data.repository.HealthRepositoryImpl
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.domain.user.UserAccount
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rule import, the daily analysis and the AI report text, as RingApp wires them, on a real ring_db. */
@RunWith(RobolectricTestRunner::class)
class HealthAnalysisTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Opened on first use inside a test body rather than when the class is constructed.
     */
    private val db by lazy { AppDatabase.getInstance(context) }
    private val dp = DispatcherProvider()
    private val u = 7L
    private val mac = "C1:2B:3C:4D:5E:6F"
    /**
     * One hour in milliseconds; each reading below sits at d0 plus a whole number of hours.
     */
    private val hour = 3_600_000L

    @After
    fun tearDown() = resetDatabaseSingleton()

    /**
     * Blocking DAO calls such as count() run on an IO thread rather than the test thread.
     */
    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    /**
     * The first test calls this twice to show that a second seed leaves the stored rules alone.
     */
    private suspend fun seed() = HealthRuleConfigAssetImporter(context, db.healthRuleConfigDao(), dp).seedIfEmpty()

    @Test
    fun bundledRulesAreSeededOnceAndKeptWhileUnchanged() = io {
        seed()
        assertEquals(510, db.healthRuleConfigDao().count())
        // Seeding again must keep this generated id. Deleting and reinserting the rules would give
        // the row a new one.
        val id = db.healthRuleConfigDao().getRuleByKey("sleep_001")!!.id
        seed()
        assertEquals(id, db.healthRuleConfigDao().getRuleByKey("sleep_001")!!.id)
    }

    @Test
    fun aDayIsScoredWithAdviceAndAlertsAndReusedWhileItsDataIsUnchanged() = io {
        seed()
        db.userProfileDao().upsert(UserProfileEntity(localUserId = u, serverUserId = null, accountType = "guest", nickname = null,
            phone = null, avatarUrl = null, heightCm = 175, weightKg = 70, sex = 0, age = 30, skinColor = null,
            pendingDeviceSync = false, revision = 1, createdAt = 1, updatedAt = 1))
        val day = LocalDate.of(2026, 3, 10)
        // Local midnight in the system zone, in epoch milliseconds; for example, hour 12 of the
        // day is d0 + 12 * hour.
        val d0 = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val repo = HealthRepositoryImpl(db, dp)
        // Day D and a reading of D+1, which tells the analysis that D is complete.
        val times = (8..20).map { d0 + it * hour } + (d0 + 33 * hour)
        // Thirteen readings at hours 8 through 20 of day D, plus one at hour 33, which is 09:00 on
        // D+1. The same times are used for heart rate, oxygen and temperature.
        repo.upsertHeartRates(times.map { HeartRateEntity("", null, u, mac, it, 72, 0, "device_history", createdAt = 1, updatedAt = 1) })
        repo.upsertBloodOxygen(times.map { BloodOxygenEntity("", null, u, mac, it, 98, 0, "device_history", createdAt = 1, updatedAt = 1) })
        repo.upsertTemperature(times.map { TemperatureEntity("", null, u, mac, it, 36.5f, 0, "device_history", createdAt = 1, updatedAt = 1) })
        // Step records are 8,000 at noon on D and 100 at hour 33. The next two columns are derived
        // as steps / 2 and steps / 20, so 4,000 and 400 for the first record.
        repo.upsertSteps(listOf(d0 + 12 * hour to 8_000, d0 + 33 * hour to 100).map { (at, steps) ->
            ActivityRecordEntity("", null, u, mac, at, at + 60_000, steps, steps / 2, steps / 20, "device_history", createdAt = 1, updatedAt = 1)
        })
        // The night runs from hour 23 to hour 31, which is 23:00 on D to 07:00 on D+1, 480
        // minutes. Its sleepDate is D+1, not D.
        val night = SleepSessionEntity("n1", null, u, mac, d0 + 23 * hour, d0 + 31 * hour, 480, 120, 240, 120, 0, "device_history",
            createdAt = 1, updatedAt = 1, sleepDate = day.plusDays(1).toString())
        // The three stages cover the night end to end. Type 0 runs from hour 23 to 25, type 1 from
        // 25 to 29, and type 2 from 29 to 31. Their minutes, (to - from) * 60, come to 120, 240
        // and 120.
        val stages = listOf(0 to 23L, 1 to 25L, 2 to 29L).map { (type, from) ->
            val to = if (type == 0) 25L else if (type == 1) 29L else 31L
            SleepStageEntity("st$type", "n1", u, mac, type, d0 + from * hour, d0 + to * hour, ((to - from) * 60).toInt(), night.sleepDate)
        }
        // The session and its stages go in together, and each stage points to n1.
        repo.upsertSleepSessions(listOf(night), stages)

        // The last argument fixes the language tag the analysis uses to en-US.
        val coordinator = DailyHealthAnalysisCoordinator(db, DeviceCapabilityRepositoryImpl(db.deviceCapabilityDao(), dp), dp,
            AssetHealthRuleContentResolver(context), { "en-US" })
        val user = UserAccount(userId = u, accountType = AccountType.GUEST, createdAt = 1, updatedAt = 1)
        val first = coordinator.analyzeDateIfNeeded(user, mac, day)
        // The order matters too: the per-metric results come first and health_summary comes last.
        assertEquals(listOf("sleep", "activity", "heart_rate", "blood_oxygen", "temperature", "health_summary"), first.updatedMetrics)
        val heart = db.dailyAnalysisDao().getAnalysis("$u", "heart_rate", "$day")!!
        // A steady 72 bpm scores 100, and the 8,000-step day scores 80.
        assertEquals(listOf(100, 80), listOf(heart.score, db.dailyAnalysisDao().getAnalysis("$u", "activity", "$day")!!.score))
        val text = DefaultAiAnalysisTextResolver(AssetHealthRuleContentResolver(context), AndroidAiComparisonTextProvider(context))
        // resolve turns the stored resultJson into text in the requested language.
        assertEquals("Your daytime heart rate was normal.", text.resolve(heart.resultJson, "en-US").summary)
        // The rule matched for a 30-year-old man with a normal day is kept as an active alert.
        val alert = db.alertRecordDao().getRecordsByMetricType("$u", "heart_rate").single()
        assertEquals(listOf("heart_rate_033", "active"), listOf(alert.ruleKey, alert.status))

        // The second run finds no changed source for any metric, so it updates nothing and gives
        // source_not_changed as the reason for every skip.
        val second = coordinator.analyzeDateIfNeeded(user, mac, day)
        assertEquals(emptyList<String>(), second.updatedMetrics)
        assertEquals(setOf("source_not_changed"), second.skippedMetrics.values.toSet())
        // A forced run rewrites the stored rows in place.
        assertEquals(first.updatedMetrics, coordinator.analyzeDateIfNeeded(user, mac, day, force = true).updatedMetrics)
        // The id stays the same, which shows that the forced run updated the row rather than
        // deleting and reinserting it.
        assertEquals(heart.id, db.dailyAnalysisDao().getAnalysis("$u", "heart_rate", "$day")!!.id)
    }

    @Test
    fun homeReportTakesYesterdaysSummaryAndShowsItInTheUsersLanguage() = io {
        val contents = AssetHealthRuleContentResolver(context)
        val builder = DailyHealthAnalysisResultBuilder(contents)
        // today comes from the clock, so every date in this test is relative: yesterday and the
        // day before.
        val today = DateKey(LocalDate.now().toString())
        fun analysis(metric: String, date: String, json: String) =
            DailyAnalysisEntity(userId = "$u", deviceId = mac, metricType = metric, analysisDate = date, score = 88,
                status = "excellent", resultJson = json, createdAt = 1, updatedAt = 1)
        // A heart-rate result whose advice comes from rule heart_rate_033, written in Chinese.
        val heartJson = builder.metricResultJson(
            com.oblafen.ring.data.health.analysis.DailyHealthMetricSource(
                com.oblafen.ring.data.health.analysis.DailyHealthScoreMetric.HEART_RATE, today.plusDays(-1).value,
                mapOf("heart_rate" to 72), 100, 1),
            listOf(HealthRuleConfigEntity(ruleKey = "heart_rate_033", metricType = "heart_rate", ruleName = null, conditionJson = "[]", adviceJson = "{}")),
            "zh-CN", 1)
        val overall = DailyHealthOverallScoreResult(mapOf("heart_rate" to 100), emptyList(), 1, 25, 88.0, 100, emptyList(), 88)
        // The overall score is 88 and 80 is passed here, so the comparison text asserted below
        // reads "Score up 8 points" (88 − 80).
        val summaryJson = builder.overallResultJson(listOf(analysis("heart_rate", today.plusDays(-1).value, heartJson)), overall, 80, 1, 1)
        // The same summary JSON is stored for two days ago and for yesterday; the report must pick
        // yesterday's row.
        db.dailyAnalysisDao().insert(analysis("health_summary", today.plusDays(-2).value, summaryJson))
        db.dailyAnalysisDao().insert(analysis("health_summary", today.plusDays(-1).value, summaryJson))

        // The report is the first value the flow emits, and !! fails the test if that value is
        // null.
        val report = AiAnalysisRepositoryImpl(db.dailyAnalysisDao(), Dispatchers.IO) { false }
            .observeHomeAiReport("$u", mac, today).first()!!
        assertEquals(today.plusDays(-1).value, report.analysisDate)
        val text = DefaultAiAnalysisTextResolver(contents, AndroidAiComparisonTextProvider(context))
        val english = text.resolve(report.resultJson, "en-US")
        assertEquals(listOf("Your daytime heart rate was normal.", "Keep regular rest and exercise.", "Score up 8 points from the previous day"),
            listOf(english.summary, english.suggestion, english.comparison))
        // The advice was built with zh-CN, but resolving for zh-TW gives Traditional text. The
        // language is applied at resolve time, not taken from the stored JSON.
        assertEquals("日間心率正常。", text.resolve(report.resultJson, "zh-TW").summary)
    }
}
