/*
 * Runs the local rule-based daily analysis for one user and device. Each run reads the stored
 * daily summaries through DailyHealthMetricSourceBuilder, evaluates RuleEngine rules for each
 * metric, writes one DailyAnalysisEntity per metric and syncs alert records, then builds a
 * health_summary row from the per-metric rows it has just written or kept. Every public entry
 * point takes the shared Mutex before it switches to the IO dispatcher, so runs on one instance
 * never overlap. analyzeDateLocked relies on the caller already holding that lock. An existing row
 * is reused instead of rewritten when its stored data, rules, language and result format all still
 * match.
 */
package com.oblafen.ring.data.health.analysis

import androidx.room.withTransaction
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.MacAddressNormalizer
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.health.engine.RuleEngine
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.AlertRecordEntity
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity
import com.oblafen.ring.domain.repository.DeviceCapabilityRepository
import com.oblafen.ring.domain.user.UserAccount
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 本地 Rule Engine 的上层协调器。
 *
 * 它把已经落库的数字型 daily summary 读出来，
 * 再交给 [RuleEngine] 生成风险规则和建议。
 */
class DailyHealthAnalysisCoordinator(
    internal val db: AppDatabase,
    private val deviceCapabilityRepository: DeviceCapabilityRepository,
    private val dispatcherProvider: DispatcherProvider,
    healthRuleContentResolver: HealthRuleContentResolver? = null,
    private val languageTagProvider: () -> String = {
        java.util.Locale.getDefault().toLanguageTag()
    },
    internal val zoneIdProvider: () -> ZoneId = {
        java.time.ZoneId.systemDefault()
    }
) {
    // Built from the health rule config DAO. evaluate returns the HealthRuleConfigEntity rows that
    // match a snapshot.
    private val ruleEngine = RuleEngine(db.healthRuleConfigDao())
    // The same resolver feeds the result builder and the expected content versions used in the
    // reuse check, so a stored result is compared against content resolved the same way.
    private val contentResolver =
        healthRuleContentResolver ?: RuleConfigOnlyContentResolver
    private val resultBuilder = DailyHealthAnalysisResultBuilder(contentResolver)
    // A kotlinx Mutex is not reentrant, so code that runs inside a held lock must call
    // analyzeDateLocked directly and must not call a public entry point.
    private val mutex = Mutex()

    // skippedMetrics maps a metric raw value, "health_summary" or "all" to a reason code such as
    // "not_ready" or "source_not_changed".
    data class DailyAnalysisRunResult(
        val analysisDate: String,
        val updatedMetrics: List<String>,
        val skippedMetrics: Map<String, String>
    )

    // The target is the calendar day before nowMillis in the zone from zoneIdProvider. For
    // example, at 07:30 local time on day D the target is D-1, whose window opened at 06:00 on D,
    // so the analysis runs.
    suspend fun analyzeYesterdayIfNeeded(
        user: UserAccount,
        deviceId: String,
        nowMillis: Long = System.currentTimeMillis(),
        force: Boolean = false
    ): DailyAnalysisRunResult {
        // The lock is taken before the dispatcher switch, so concurrent callers queue up instead
        // of interleaving database writes.
        return mutex.withLock {
            withContext(dispatcherProvider.io) {
                val analysisDate = LocalDate.ofInstant(
                    Instant.ofEpochMilli(nowMillis),
                    zoneIdProvider()
                ).minusDays(1)
                analyzeDateLocked(user, deviceId, analysisDate, nowMillis, force)
            }
        }
    }

    // Same as the method above, but the caller chooses the day. It is still subject to the
    // 06:00-next-day window unless force is set.
    suspend fun analyzeDateIfNeeded(
        user: UserAccount,
        deviceId: String,
        targetDate: LocalDate,
        nowMillis: Long = System.currentTimeMillis(),
        force: Boolean = false
    ): DailyAnalysisRunResult {
        return mutex.withLock {
            withContext(dispatcherProvider.io) {
                analyzeDateLocked(user, deviceId, targetDate, nowMillis, force)
            }
        }
    }

    // days is coerced to at least 1, and the whole multi-day run executes inside this single lock
    // hold.
    suspend fun analyzeRecentCompletedDaysIfNeeded(
        user: UserAccount,
        deviceId: String,
        days: Int = 7,
        nowMillis: Long = System.currentTimeMillis()
    ): List<DailyAnalysisRunResult> {
        return mutex.withLock {
            withContext(dispatcherProvider.io) {
                // Oldest first, so each day's comparison reads the previous day's fresh result.
                AnalyzeRecentCompletedDaysRun(nowMillis, this@DailyHealthAnalysisCoordinator, days.coerceAtLeast(1), user, deviceId).run()
            }
        }
    }

    // Precondition: the mutex is held. Each early return leaves the database untouched and reports
    // the same reason under "all".
    internal suspend fun analyzeDateLocked(
        user: UserAccount,
        deviceId: String,
        targetDate: LocalDate,
        nowMillis: Long,
        force: Boolean
    ): DailyAnalysisRunResult {
        val analysisDate = targetDate.format(DATE_FORMATTER)
        // The window opens at 06:00 in the local zone on the day after targetDate. For target D, a
        // nowMillis of 05:59 on D+1 gives "before_06_00". force skips this check.
        if (!force && nowMillis < analysisWindowOpenedAt(targetDate)) {
            return DailyAnalysisRunResult(
                analysisDate = analysisDate,
                updatedMetrics = emptyList(),
                skippedMetrics = mapOf("all" to "before_06_00")
            )
        }
        // If normalization returns null, the run block returns from analyzeDateLocked itself, so
        // nothing below runs.
        val normalizedDeviceId = MacAddressNormalizer.normalize(deviceId)
            ?: run {
                AppLogger.w(TAG, "AI analysis skipped: invalid device id")
                return DailyAnalysisRunResult(
                    analysisDate = analysisDate,
                    updatedMetrics = emptyList(),
                    skippedMetrics = mapOf("all" to "invalid_device")
                )
            }

        // Under force, the default DailyHealthAnalysisCapabilities replaces whatever the
        // repository reports for this device.
        val capabilities = if (force) {
            DailyHealthAnalysisCapabilities()
        } else {
            deviceCapabilityRepository.getCapabilities(normalizedDeviceId)
                .toAnalysisCapabilities()
        }
        // A builder is created on every call, so a change to the zone between runs takes effect
        // immediately.
        val sourceResult = DailyHealthMetricSourceBuilder(db, zoneIdProvider()).build(
            userId = user.userId,
            deviceId = normalizedDeviceId,
            reportDate = analysisDate,
            capabilitiesOverride = capabilities
        )
        // A failure aborts the whole day with "source_error", before any metric or summary row is
        // written.
        val data = when (sourceResult) {
            is Result.Success -> sourceResult.data
            is Result.Failure -> {
                AppLogger.e(TAG, "AI source build failed: date=$analysisDate error=${sourceResult.error}")
                return DailyAnalysisRunResult(
                    analysisDate = analysisDate,
                    updatedMetrics = emptyList(),
                    skippedMetrics = mapOf("all" to "source_error")
                )
            }
        }

        val userId = user.userId.toString()
        // The key for the day after the target. A non-sleep metric is analyzed only once a summary
        // for this next day exists. For target D this is D+1.
        val todayAnalysisDate = targetDate.plusDays(1).format(DATE_FORMATTER)
        val updated = mutableListOf<String>()
        // Starts from the builder's own skip reasons. A later entry for the same metric overwrites
        // the builder's reason.
        val skipped = data.skippedReasons.toMutableMap()
        // Collects metrics whose rows are current, whether rewritten or reused. Only these count
        // toward the overall score.
        val eligibleForOverall = mutableSetOf<DailyHealthScoreMetric>()
        // The tag is normalized once, so content resolution, result building and the language
        // reuse check all use the same value.
        val criteriaLanguage = HealthRuleLanguages.normalizeLanguageTag(languageTagProvider())

        // A metric without a source is dropped without adding a skip entry here. PRESSURE is not
        // in METRIC_ORDER, so it is never analyzed.
        METRIC_ORDER.forEach { metric ->
            val source = data.source(metric) ?: return@forEach
            // SLEEP bypasses the readiness check. Every other metric is marked "not_ready" until
            // the next day's summary row exists.
            if (metric != DailyHealthScoreMetric.SLEEP &&
                !hasTodaySummary(
                    metric = metric,
                    userId = user.userId,
                    deviceId = normalizedDeviceId,
                    todayAnalysisDate = todayAnalysisDate
                )
            ) {
                skipped[metric.rawValue] = "not_ready"
                return@forEach
            }
            // The lookup is keyed by user, metric and date but not by device. A row from another
            // device fails the deviceId check below and gets overwritten.
            val existing = db.dailyAnalysisDao().getAnalysis(
                userId = userId,
                metricType = metric.rawValue,
                analysisDate = source.analysisDate
            )
            // Baseline timestamp: updatedAt, else createdAt, else 0. With no existing row the
            // baseline is 0, which never blocks a rewrite because existing is null anyway.
            val existingSourceUpdatedAt = existing?.updatedAt ?: existing?.createdAt ?: 0L
            val matchedRules = ruleEngine.evaluate(
                snapshot = source.snapshot,
                metricTypes = metric.ruleMetricTypes()
            )
            // True when any matched rule was created or edited after the stored row. For example,
            // a rule updatedAt of 2000 against a baseline of 1500 forces a rebuild.
            val ruleConfigChanged = (matchedRules.maxOfOrNull { rule ->
                rule.updatedAt ?: rule.createdAt ?: 0L
            } ?: 0L) > existingSourceUpdatedAt
            // Rules whose resolved content has no version are dropped. A set is used, so duplicate
            // versions collapse.
            val expectedContentVersions = matchedRules.mapNotNull { rule ->
                contentResolver.resolve(rule, criteriaLanguage).contentVersion
            }.toSet()
            // 数据源、规则和结果格式都没有变化时沿用已有分析结果
            if (!force &&
                existing != null &&
                existing.deviceId == normalizedDeviceId &&
                source.sourceUpdatedAt <= existingSourceUpdatedAt &&
                !ruleConfigChanged &&
                existing.score == source.score &&
                DailyHealthAnalysisResultInspector.hasCurrentContentVersion(existing.resultJson) &&
                DailyHealthAnalysisResultInspector.hasCurrentScoringRuleVersion(existing.resultJson) &&
                DailyHealthAnalysisResultInspector.hasRequestedLanguageTag(
                    existing.resultJson,
                    criteriaLanguage
                ) &&
                DailyHealthAnalysisResultInspector.hasMatchedRuleKeys(
                    existing.resultJson,
                    expectedRuleKeys = matchedRules.map { it.ruleKey }.toSet()
                ) &&
                DailyHealthAnalysisResultInspector.hasContentVersions(
                    existing.resultJson,
                    expectedContentVersions
                ) &&
                DailyHealthAnalysisResultInspector.hasCompactAdvice(existing.resultJson)
            ) {
                // A reused row still counts toward the overall score even though it was not
                // rewritten.
                skipped[metric.rawValue] = "source_not_changed"
                eligibleForOverall += metric
                return@forEach
            }

            // The JSON is built before the transaction opens, so only the database writes sit
            // inside it.
            val resultJson = resultBuilder.metricResultJson(
                source = source,
                matchedRules = matchedRules,
                languageTag = criteriaLanguage,
                generatedAt = nowMillis
            )
            // The metric row and its alert records commit together. updatedAt is max(nowMillis,
            // sourceUpdatedAt), so an unchanged source still passes the sourceUpdatedAt check on
            // the next run even if its timestamp is later than nowMillis. The existing id is
            // passed so the insert addresses the same row.
            db.withTransaction {
                db.dailyAnalysisDao().insert(
                    DailyAnalysisEntity(
                        id = existing?.id ?: 0,
                        userId = userId,
                        deviceId = normalizedDeviceId,
                        metricType = metric.rawValue,
                        analysisDate = source.analysisDate,
                        score = source.score,
                        status = DailyHealthAnalysisResultBuilder.status(source.score),
                        resultJson = resultJson,
                        uploadStatus = 0,
                        createdAt = existing?.createdAt ?: nowMillis,
                        updatedAt = maxOf(nowMillis, source.sourceUpdatedAt)
                    )
                )
                syncAlertRecords(
                    userId = userId,
                    deviceId = normalizedDeviceId,
                    metricType = metric.rawValue,
                    matchedRules = matchedRules,
                    nowMillis = nowMillis
                )
            }
            updated += metric.rawValue
            eligibleForOverall += metric
        }

        // Runs after all metrics, because it reads back the per-metric rows that were just
        // written. It returns true only when it wrote the summary row.
        if (upsertOverallIfNeeded(
                userId = userId,
                deviceId = normalizedDeviceId,
                analysisDate = analysisDate,
                sources = data.sources,
                eligibleMetrics = eligibleForOverall,
                nowMillis = nowMillis,
                force = force
            )
        ) {
            updated += HEALTH_SUMMARY_METRIC
        } else if (HEALTH_SUMMARY_METRIC !in skipped) {
            skipped[HEALTH_SUMMARY_METRIC] = "source_not_changed"
        }
        // The skip reasons are logged as counts per reason code, not per metric.
        AppLogger.i(
            TAG,
            "AI analysis completed: date=$analysisDate updated=$updated skipped=${skipped.values.groupingBy { it }.eachCount()}"
        )
        return DailyAnalysisRunResult(
            analysisDate = analysisDate,
            updatedMetrics = updated,
            skippedMetrics = skipped
        )
    }

    // Builds the overall row from stored per-metric rows. A metric's row is included only when the
    // metric has a source, is eligible, and its row belongs to this device. Returns true when the
    // row was inserted.
    private suspend fun upsertOverallIfNeeded(
        userId: String,
        deviceId: String,
        analysisDate: String,
        sources: List<DailyHealthMetricSource>,
        eligibleMetrics: Set<DailyHealthScoreMetric>,
        nowMillis: Long,
        force: Boolean
    ): Boolean {
        val sourceByMetric = sources.associateBy { it.metric }
        val dailyAnalyses = OVERALL_METRIC_ORDER.mapNotNull { metric ->
            val source = sourceByMetric[metric] ?: return@mapNotNull null
            if (!eligibleMetrics.contains(metric)) return@mapNotNull null
            db.dailyAnalysisDao()
                .getAnalysis(userId, metric.rawValue, source.analysisDate)
                ?.takeIf { it.deviceId == deviceId }
        }
        // Converts each row's metricType string back to the enum. A row whose type matches no
        // entry is dropped.
        val sourceScores = dailyAnalyses.mapNotNull { entity ->
            DailyHealthScoreMetric.entries.firstOrNull { it.rawValue == entity.metricType }
                ?.let { it to entity.score }
        }.toMap()
        // The coverage is used only when no overall score can be computed.
        val coverage = DailyHealthV2ScoreCalculator.overallCoverage(sourceScores)
        val existing = db.dailyAnalysisDao().getAnalysis(
            userId = userId,
            metricType = HEALTH_SUMMARY_METRIC,
            analysisDate = analysisDate
        )
        val overall = DailyHealthV2ScoreCalculator.overall(sourceScores)
        // The newest component timestamp, using updatedAt, else createdAt, else 0. It drives both
        // the reuse check and the stored updatedAt.
        val latestSourceUpdatedAt = dailyAnalyses.maxOfOrNull { it.updatedAt ?: it.createdAt ?: 0L } ?: 0L
        if (overall == null) {
            // Despite its name, this value is true when the existing row can be reused as an
            // insufficient result. The row is rewritten when the value is false.
            val sourceStatusChanged = DailyHealthAnalysisResultReusePolicy.canReuse(
                existing = existing,
                sourceUpdatedAt = latestSourceUpdatedAt,
                expectedComponentScores = coverage.componentScores,
                expectedStatus = "insufficient",
                requireCompactAdvice = false,
                requireComparison = false
            )
            // In the insufficient case the row is stored with score 0 and status "insufficient".
            if (force || existing == null || existing.deviceId != deviceId || !sourceStatusChanged) {
                db.dailyAnalysisDao().insert(
                    DailyAnalysisEntity(
                        id = existing?.id ?: 0,
                        userId = userId,
                        deviceId = deviceId,
                        metricType = HEALTH_SUMMARY_METRIC,
                        analysisDate = analysisDate,
                        score = 0,
                        status = STATUS_INSUFFICIENT,
                        resultJson = resultBuilder.overallInsufficientResultJson(
                            analyses = dailyAnalyses,
                            sourceUpdatedAt = latestSourceUpdatedAt,
                            generatedAt = nowMillis
                        ),
                        uploadStatus = 0,
                        createdAt = existing?.createdAt ?: nowMillis,
                        updatedAt = maxOf(nowMillis, latestSourceUpdatedAt)
                    )
                )
                return true
            }
            return false
        }

        val status = DailyHealthAnalysisResultBuilder.status(overall.finalScore)
        // The previous day's summary score, read with the date key shifted back one day. It is
        // ignored when that row is insufficient and is clamped to 0..100.
        val previous = db.dailyAnalysisDao().getAnalysis(
            userId = userId,
            metricType = HEALTH_SUMMARY_METRIC,
            analysisDate = previousDateKey(analysisDate)
        )?.takeIf { it.status != STATUS_INSUFFICIENT }?.score?.coerceIn(0, 100)
        // Reuse also requires the stored comparison to hold the same previous score. So a later
        // change to yesterday's summary forces today's summary to be rewritten.
        val sourceChanged = DailyHealthAnalysisResultReusePolicy.canReuse(
            existing = existing,
            sourceUpdatedAt = latestSourceUpdatedAt,
            expectedComponentScores = overall.componentScores,
            expectedStatus = status,
            requireCompactAdvice = true,
            requireComparison = true
        ) && existing != null &&
            DailyHealthAnalysisResultInspector.hasComparisonPreviousScore(existing.resultJson, previous)

        if (force || existing == null || existing.deviceId != deviceId || !sourceChanged) {
            db.dailyAnalysisDao().insert(
                DailyAnalysisEntity(
                    id = existing?.id ?: 0,
                    userId = userId,
                    deviceId = deviceId,
                    metricType = HEALTH_SUMMARY_METRIC,
                    analysisDate = analysisDate,
                    score = overall.finalScore,
                    status = status,
                    resultJson = resultBuilder.overallResultJson(
                        analyses = dailyAnalyses,
                        scoreResult = overall,
                        previousScore = previous,
                        sourceUpdatedAt = latestSourceUpdatedAt,
                        generatedAt = nowMillis
                    ),
                    uploadStatus = 0,
                    createdAt = existing?.createdAt ?: nowMillis,
                    updatedAt = maxOf(nowMillis, latestSourceUpdatedAt)
                )
            )
            return true
        }
        return false
    }

    // Checks whether a summary row exists for the next day in that metric's table. SLEEP always
    // returns true and PRESSURE always returns false.
    private suspend fun hasTodaySummary(
        metric: DailyHealthScoreMetric,
        userId: Long,
        deviceId: String,
        todayAnalysisDate: String
    ): Boolean {
        return when (metric) {
            DailyHealthScoreMetric.ACTIVITY ->
                db.activityDailySummaryDao().getSummary(userId, deviceId, todayAnalysisDate) != null
            DailyHealthScoreMetric.HEART_RATE ->
                db.heartRateDailySummaryDao().getSummary(userId, deviceId, todayAnalysisDate) != null
            DailyHealthScoreMetric.BLOOD_OXYGEN ->
                db.bloodOxygenDailySummaryDao().getSummary(userId, deviceId, todayAnalysisDate) != null
            DailyHealthScoreMetric.TEMPERATURE ->
                db.temperatureDailySummaryDao().getSummary(userId, deviceId, todayAnalysisDate) != null
            DailyHealthScoreMetric.SLEEP -> true
            DailyHealthScoreMetric.PRESSURE -> false
        }
    }

    // Alert records are looked up by user and rule key only. Each matched rule therefore has one
    // record per user, and that record is re-pointed to the current device and metric type. A
    // copied record keeps its createdAt and lastNotifyTime.
    internal suspend fun syncAlertRecords(
        userId: String,
        deviceId: String,
        metricType: String,
        matchedRules: List<HealthRuleConfigEntity>,
        nowMillis: Long
    ) {
        val matchedRuleKeys = matchedRules.map { it.ruleKey }.toSet()
        matchedRules.forEach { rule ->
            val existing = db.alertRecordDao().getRecord(userId, rule.ruleKey)
            val next = existing?.copy(
                deviceId = deviceId,
                metricType = metricType,
                status = "active",
                uploadStatus = 0,
                updatedAt = nowMillis
            ) ?: AlertRecordEntity(
                userId = userId,
                deviceId = deviceId,
                ruleKey = rule.ruleKey,
                metricType = metricType,
                lastNotifyTime = null,
                status = "active",
                createdAt = nowMillis,
                updatedAt = nowMillis
            )
            db.alertRecordDao().insert(next)
        }

        // 不再命中的活动告警标记为已解除
        db.alertRecordDao().getRecordsByMetricType(userId, metricType)
            .filter { it.status == "active" && it.ruleKey !in matchedRuleKeys }
            .forEach { stale ->
                db.alertRecordDao().update(
                    stale.copy(
                        status = "resolved",
                        uploadStatus = 0,
                        updatedAt = nowMillis
                    )
                )
            }
    }

    // The result is epoch milliseconds for 06:00 on targetDate plus one, in the current zone.
    // Daylight-saving gaps are resolved by ZonedDateTime's usual rules.
    private fun analysisWindowOpenedAt(targetDate: LocalDate): Long {
        return targetDate
            .plusDays(1)
            .atTime(LocalTime.of(ANALYSIS_WINDOW_HOUR, 0))
            .atZone(zoneIdProvider())
            .toInstant()
            .toEpochMilli()
    }

    // If the key cannot be parsed, the input is returned unchanged instead of throwing.
    private fun previousDateKey(dateKey: String): String = runCatching {
        LocalDate.parse(dateKey, DATE_FORMATTER).minusDays(1).format(DATE_FORMATTER)
    }.getOrDefault(dateKey)

    companion object {
        private const val TAG = "DailyHealthAnalysis"
        private const val HEALTH_SUMMARY_METRIC = "health_summary"
        private const val STATUS_INSUFFICIENT = "insufficient"
        // Both stored date keys and the parsing in previousDateKey use this pattern.
        private val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        private const val ANALYSIS_WINDOW_HOUR = 6

        // SLEEP comes first, so it is the one metric analyzed even when the next day's summaries
        // do not exist yet.
        private val METRIC_ORDER = listOf(
            DailyHealthScoreMetric.SLEEP,
            DailyHealthScoreMetric.ACTIVITY,
            DailyHealthScoreMetric.HEART_RATE,
            DailyHealthScoreMetric.BLOOD_OXYGEN,
            DailyHealthScoreMetric.TEMPERATURE
        )

        private val OVERALL_METRIC_ORDER = METRIC_ORDER

        // Aliases passed to RuleEngine, so a rule stored under any of these metric type names
        // matches the metric.
        private fun DailyHealthScoreMetric.ruleMetricTypes(): List<String> = when (this) {
            DailyHealthScoreMetric.SLEEP -> listOf("sleep")
            DailyHealthScoreMetric.ACTIVITY -> listOf("activity", "steps", "sport")
            DailyHealthScoreMetric.HEART_RATE -> listOf("heart_rate", "heartRate")
            DailyHealthScoreMetric.BLOOD_OXYGEN -> listOf("blood_oxygen", "spO2", "spo2")
            DailyHealthScoreMetric.TEMPERATURE -> listOf("temperature", "temp")
            DailyHealthScoreMetric.PRESSURE -> listOf("pressure")
        }
    }
}
