package com.oblafen.ring.data.review

import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.health.analysis.DailyHealthAnalysisCoordinator
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.ui.profile.debug.DebugHealthMockDataGenerator
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 为审核账号创建本机演示数据。
 *
 * 已存在真实设备或真实分析结果时跳过，不覆盖用户或系统生成的真实结果。
 */
class ReviewAccountBootstrapService(
    private val db: AppDatabase,
    private val deviceRepository: DeviceRepository,
    private val healthRepository: HealthRepository,
    private val dailyHealthAnalysisCoordinator: DailyHealthAnalysisCoordinator,
    private val zoneId: ZoneId,
    private val languageTag: String,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {

    // Returns REVIEW_MAC in every case, including when bootstrap is skipped.
    suspend fun prepare(user: UserAccount): String {
        // A userId of zero or less throws IllegalArgumentException before anything is written.
        require(user.userId > 0L) { "review account has no local identity" }
        val now = nowProvider()
        val reviewMac = REVIEW_MAC
        val existingDevice = db.deviceDao().findByUserAndMac(user.userId, reviewMac)
        // Skip only when a device with this MAC exists and is not one this service wrote. A demo
        // device is recognised by the fields set below: no auto-connect, no SDK or server id,
        // cloud binding 0 and disconnect reason REVIEW_SOURCE. A rerun therefore refreshes its own
        // demo data but leaves a real ring alone.
        if (existingDevice != null && existingDevice.isReviewDemoOnly().not()) {
            AppLogger.i(TAG, "review bootstrap skipped because physical ring data exists")
            return reviewMac
        }
        val todayDate = ReviewAccountPolicy.localDateAt(now, zoneId)
        // The date key is LocalDate.toString (ISO yyyy-MM-dd), the same form fixedAnalysis stores.
        // The two must stay aligned or the lookup misses.
        val existingTodayAnalysis = db.dailyAnalysisDao().getAnalysis(user.userId.toString(), "health_summary", todayDate.toString())
        if (existingTodayAnalysis != null && existingTodayAnalysis.isReviewDemo().not()) {
            AppLogger.i(TAG, "review bootstrap skipped because real analysis exists date=$todayDate")
            return reviewMac
        }
        // Reusing the existing id and fields makes a rerun update the same device row instead of
        // adding a second one.
        val deviceId = existingDevice?.deviceId ?: ReviewAccountPolicy.demoEntityId(user.userId)
        val deviceName = existingDevice?.name ?: "Ring"
        // lastDisconnectReason = REVIEW_SOURCE, isAutoConnectTarget = false and cloudBindingStatus
        // = 0 are the markers isReviewDemoOnly checks. Changing any of them makes the next run
        // treat this row as a physical ring and skip.
        val deviceEntity = DeviceEntity(
            deviceId = deviceId,
            userId = user.userId,
            macAddress = reviewMac,
            name = deviceName,
            model = existingDevice?.model ?: "Ring",
            brandName = existingDevice?.brandName ?: "Ring",
            firmwareVersion = existingDevice?.firmwareVersion ?: "1.0.0",
            hardwareVersion = existingDevice?.hardwareVersion,
            batteryPercent = existingDevice?.batteryPercent ?: 86,
            sdkDeviceId = null,
            isBound = true,
            isAutoConnectTarget = false,
            lastConnectedAt = existingDevice?.lastConnectedAt ?: now,
            lastDisconnectedAt = existingDevice?.lastDisconnectedAt ?: now,
            lastDisconnectReason = REVIEW_SOURCE,
            lastSyncAt = existingDevice?.lastSyncAt,
            serverDeviceId = null,
            cloudBindingStatus = 0,
            createdAt = existingDevice?.createdAt ?: now,
            updatedAt = now
        )
        deviceRepository.upsertDevice(deviceEntity)

        // The clock is frozen at `now`, so every record in one run shares the same reference time.
        val mockGenerator = DebugHealthMockDataGenerator(
            db = db,
            healthRepository = healthRepository,
            dailyHealthAnalysisCoordinator = dailyHealthAnalysisCoordinator,
            zoneId = zoneId,
            source = REVIEW_SOURCE,
            uploadStatus = REVIEW_DATA_UPLOAD_STATUS,
            nowProvider = { now }
        )
        val capabilities = setOf(
            CapabilityFunction.HEART_RATE,
            CapabilityFunction.SLEEP,
            CapabilityFunction.STEPS,
            CapabilityFunction.SPORT
        )
        val reportDates = ReviewAccountPolicy.reportDates(todayDate)
        reportDates.asReversed().forEach { reportDate ->
            val start = reportDate.atStartOfDay(zoneId).toInstant().toEpochMilli()
            val end = reportDate.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
            // Only rows with source REVIEW_SOURCE in this day's range are deleted before
            // regenerating. Repeated runs do not pile up duplicates, and data from other sources
            // is untouched.
            db.activityRecordDao().deleteBySourceRange(user.userId, reviewMac, REVIEW_SOURCE, start, end)
            db.heartRateDao().deleteBySourceRange(user.userId, reviewMac, REVIEW_SOURCE, start, end)
            // Per-day analysis runs only for days before today. Today's rows come from
            // replaceWithSafeAnalysis instead.
            mockGenerator.generate(
                user = user,
                deviceId = reviewMac,
                targetDate = reportDate,
                measureIntervalMinutes = 30,
                autoMeasureEnabled = true,
                allowedCapabilities = capabilities,
                generateAnalysis = reportDate.isBefore(todayDate)
            )
            upsertSportSession(user.userId, reviewMac, reportDate, todayDate, now)
            replaceWithSafeAnalysis(user.userId, reviewMac, reportDate, now)
        }
        AppLogger.i(TAG, "review account data prepared user=${user.userId} device=${AppLogger.maskMac(reviewMac)}")
        return reviewMac
    }

    private suspend fun upsertSportSession(
        userId: Long,
        deviceId: String,
        date: LocalDate,
        currentDate: LocalDate,
        now: Long
    ) {
        val start = date.atStartOfDay(zoneId).toInstant().toEpochMilli()
        val end = date.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
        val dao = db.sportSessionDao()
        dao.deleteBySourceRange(userId, deviceId, REVIEW_SOURCE, start, end)
        // For past days the cutoff is the end of the day, giving a full day of samples. For today
        // it is capped at now, so no session or heart rate lies in the future.
        val safeNow = if (date == currentDate) now else end
        // The old demo session was already deleted, so a null policy result leaves the day with no
        // sport session.
        val session = ReviewSamplePolicy.sport(start, end, safeNow) ?: return
        // Heart rate is limited to samples inside the session window. With no samples, average,
        // min and max are all null. The average uses integer division, for example 71+72+74 →
        // 217/3 = 72.
        val samples = ReviewSamplePolicy.heartRates(start, end, safeNow)
            .filter { it.timestamp in session.start..session.end }
            .map { sample -> sample.bpm }
        val sportType = AppSportType.INDOOR_WALK
        // The id is derived from user, device, start time, sport type and source, so regenerating
        // the same session upserts the same row.
        val sportId = LocalIdGenerator.buildHealthRecordId(
            userId = userId,
            deviceId = deviceId,
            type = "sport_session",
            timestamp = session.start,
            measureMode = sportType.sdkSportType,
            source = REVIEW_SOURCE
        )
        // Distance and calories are truncated estimates per step. For example, 3000 steps → 2160 m
        // and 150.
        dao.upsert(
            SportSessionEntity(
                localId = sportId,
                userId = userId,
                deviceId = deviceId,
                sportType = sportType.dbValue,
                sdkSportType = sportType.sdkSportType,
                startTime = session.start,
                endTime = session.end,
                durationSeconds = session.durationSeconds,
                steps = session.steps,
                distanceMeters = (session.steps * 0.72).toInt(),
                caloriesKcal = (session.steps * 0.05).toInt(),
                avgHeartRate = samples.takeIf { it.isNotEmpty() }?.sum()?.div(samples.size),
                minHeartRate = samples.minOrNull(),
                maxHeartRate = samples.maxOrNull(),
                dataSource = REVIEW_SOURCE,
                status = "completed",
                startCommandResult = null,
                stopCommandResult = null,
                startErrorMessage = null,
                stopErrorMessage = null,
                uploadStatus = REVIEW_DATA_UPLOAD_STATUS,
                updatedAt = now,
                createdAt = session.start,
                controlState = SportSessionEntity.CONTROL_STATE_STOPPED,
                stoppedAt = session.end
            )
        )
    }

    private suspend fun replaceWithSafeAnalysis(userId: Long, deviceId: String, reportDate: LocalDate, now: Long) {
        val userIdText = userId.toString()
        val sourceDate = reportDate.toString()
        // Sleep analysis for the night of day D is stored under date D+1. The other three metrics
        // are stored under D.
        val storageDate = reportDate.plusDays(1).toString()
        val copy = ReviewAnalysisCopy.forLanguage(languageTag)
        val entities = listOf(
            fixedAnalysis(userIdText, deviceId, "activity", sourceDate, 80, copy.activitySummary, copy.activitySuggestion, now),
            fixedAnalysis(userIdText, deviceId, "heart_rate", sourceDate, 95, copy.heartRateSummary, copy.heartRateSuggestion, now),
            fixedAnalysis(userIdText, deviceId, "health_summary", sourceDate, 90, copy.healthSummary, copy.healthSuggestion, now, includeMetrics = true),
            fixedAnalysis(userIdText, deviceId, "sleep", storageDate, 90, copy.sleepSummary, copy.sleepSuggestion, now)
        )
        // Per metric and date, a row is written only where none exists or the existing one is
        // marked review_demo. Real analysis is kept.
        val toInsert = entities.filter { entity ->
            val existing = db.dailyAnalysisDao().getAnalysis(userIdText, entity.metricType, entity.analysisDate)
            existing == null || existing.isReviewDemo()
        }
        db.dailyAnalysisDao().insertAll(toInsert)
    }

    private fun fixedAnalysis(
        userId: String,
        deviceId: String,
        metric: String,
        date: String,
        score: Int,
        summary: String,
        suggestion: String,
        now: Long,
        includeMetrics: Boolean = false
    ): DailyAnalysisEntity {
        // The "review_demo" flag is what isReviewDemo reads. Without it, a rerun would treat these
        // rows as real analysis, stop replacing them and skip bootstrap for today.
        val result = JSONObject()
            .put("metric", metric)
            .put("summary", JSONArray().put(summary))
            .put("suggestion", JSONArray().put(suggestion))
            .put("matched_rules", JSONArray())
            .put("review_demo", true)
            .put("content_version", "1.1.0")
            .put(
                "selected_content",
                JSONObject()
                    .put("summary", JSONObject().put("source", "fallback").put("fallback_key", "fallback.review_demo.$metric.summary"))
                    .put("suggestion", JSONObject().put("source", "fallback").put("fallback_key", "fallback.review_demo.$metric.suggestion"))
            )
            .put("generated_at", now)
            .apply {
                // Only health_summary carries metrics. These values must match the fixed scores
                // given to the sleep (90), activity (80) and heart_rate (95) rows.
                if (includeMetrics) {
                    put("metrics", JSONObject().put("sleep", 90).put("activity", 80).put("heart_rate", 95))
                }
            }
        return DailyAnalysisEntity(
            userId = userId,
            deviceId = deviceId,
            metricType = metric,
            analysisDate = date,
            score = score,
            status = "good",
            resultJson = result.toString(),
            uploadStatus = 1,
            createdAt = now,
            updatedAt = now
        )
    }

    private fun at(date: LocalDate, time: LocalTime): Long =
        date.atTime(time).atZone(zoneId).toInstant().toEpochMilli()

    private fun DeviceEntity.isReviewDemoOnly(): Boolean =
        isAutoConnectTarget.not() &&
            sdkDeviceId == null &&
            serverDeviceId.isNullOrBlank() &&
            cloudBindingStatus == 0 &&
            lastDisconnectReason == REVIEW_SOURCE

    // Unparsable JSON or a missing flag counts as real analysis, so such rows are never
    // overwritten.
    private fun DailyAnalysisEntity.isReviewDemo(): Boolean =
        runCatching { JSONObject(resultJson).optBoolean("review_demo", false) }.getOrDefault(false)

    private data class ReviewAnalysisCopy(
        val sleepSummary: String,
        val sleepSuggestion: String,
        val activitySummary: String,
        val activitySuggestion: String,
        val heartRateSummary: String,
        val heartRateSuggestion: String,
        val healthSummary: String,
        val healthSuggestion: String
    ) {
        companion object {
            fun forLanguage(languageTag: String): ReviewAnalysisCopy {
                // Matching is case-insensitive. The Traditional Chinese prefixes must be tested
                // before the plain "zh" check, which would otherwise catch them. Any tag not
                // starting with "zh" falls back to English.
                val normalized = languageTag.lowercase(Locale.ROOT)
                return when {
                    normalized.startsWith("zh-tw") ||
                        normalized.startsWith("zh-hant") ||
                        normalized.startsWith("zh-hk") -> traditionalChinese()
                    normalized.startsWith("zh") -> simplifiedChinese()
                    else -> english()
                }
            }

            private fun simplifiedChinese() = ReviewAnalysisCopy(
                sleepSummary = "昨晚已记录完整的睡眠时段。",
                sleepSuggestion = "保持固定的入睡和起床时间，并在睡前减少屏幕使用。",
                activitySummary = "今日已记录步数、距离和活动消耗。",
                activitySuggestion = "保持轻松步行，并根据自身感受安排日常活动。",
                heartRateSummary = "今日心率趋势记录完整。",
                heartRateSuggestion = "可结合日常活动查看心率变化趋势。",
                healthSummary = "今日生活方式数据已完成汇总。",
                healthSuggestion = "保持规律作息与适量日常活动。"
            )

            private fun traditionalChinese() = ReviewAnalysisCopy(
                sleepSummary = "昨晚已記錄完整的睡眠時段。",
                sleepSuggestion = "保持固定的入睡和起床時間，並在睡前減少螢幕使用。",
                activitySummary = "今日已記錄步數、距離和活動消耗。",
                activitySuggestion = "保持輕鬆步行，並根據自身感受安排日常活動。",
                heartRateSummary = "今日心率趨勢記錄完整。",
                heartRateSuggestion = "可結合日常活動查看心率變化趨勢。",
                healthSummary = "今日生活方式資料已完成彙整。",
                healthSuggestion = "保持規律作息與適量日常活動。"
            )

            private fun english() = ReviewAnalysisCopy(
                sleepSummary = "A complete sleep period was recorded last night.",
                sleepSuggestion = "Keep consistent sleep and wake times and reduce screen use before bed.",
                activitySummary = "Steps, distance, and activity energy were recorded today.",
                activitySuggestion = "Keep up relaxed walking and plan daily activity based on how you feel.",
                heartRateSummary = "Today's heart-rate trend was recorded.",
                heartRateSuggestion = "View the trend together with your daily activities.",
                healthSummary = "Today's lifestyle data summary is ready.",
                healthSuggestion = "Keep a regular routine and include a comfortable amount of daily activity."
            )
        }
    }

    companion object {
        private const val TAG = "ReviewAccount"
        private const val REVIEW_SOURCE = "review_demo"
        private const val REVIEW_DATA_UPLOAD_STATUS = 1
        private const val REVIEW_MAC = "D3:71:AD:0F:3D:57"
        private const val MINUTE_MS = 60_000L
    }
}
