package com.oblafen.ring.data.repository

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.BloodSugarRuleDefaults
import com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.BloodSugarRuleConfigEntity
import com.oblafen.ring.domain.repository.HealthRepository

class HealthRepositoryImpl(
    private val db: AppDatabase,
    private val bloodSugarSampleIntervalMinutesProvider: () -> Int,
) : HealthRepository {

    /**
     * Only the (user, device, day) keys are used, so each day is rebuilt once however many records
     * fall in it, and the rebuild reads stored rows rather than this list.
     */
    private suspend fun updateBloodSugarDailySummary(records: List<BloodSugarEntity>) {
        records
            .groupBy { record ->
                Triple(record.userId, record.deviceId, formatDateKey(record.timestamp))
            }
            .forEach { (key, _) ->
                rebuildBloodSugarDailySummary(key.first, key.second, key.third)
            }
    }

    private suspend fun rebuildBloodSugarDailySummary(
        userId: Long,
        deviceId: String,
        dateKey: String,
    ): BloodSugarDailySummaryEntity? {
        ensureDefaultBloodSugarRules()
        val (startTime, endTime) = getDayRange(dateKey)
        val records = db.bloodSugarDao().getRange(userId, deviceId, startTime, endTime)
        // A day with no stored records returns null and leaves any existing summary untouched.
        if (records.isEmpty()) return null

        val ruleConfig = resolveBloodSugarDailyRule(userId, deviceId, dateKey)
        val dailyRule = BloodSugarTrendCalculator.parseDailyRule(ruleConfig.configJson)
        // The interval is raised to at least 1, so a provider value of 0 becomes 1. Storing the
        // rule version lets later rebuilds reuse the same rule.
        val summary = BloodSugarTrendCalculator.calculateDailySummary(
            userId = userId,
            deviceId = deviceId,
            date = dateKey,
            startTime = startTime,
            endTime = endTime,
            records = records,
            intervalMinutes = bloodSugarSampleIntervalMinutesProvider().coerceAtLeast(1),
            rule = dailyRule,
            algorithmVersion = ruleConfig.version,
        )
        db.bloodSugarDailySummaryDao().upsert(summary)
        AppLogger.d(
            "BloodSugarSummary",
            "date=$dateKey, device=$deviceId, level=${summary.bloodSugarLevel}, trend=${summary.trendType}, valid=${summary.validCount}/${summary.totalCount}, completeness=${summary.dataCompleteness}",
        )
        return summary
    }

    // Prefers the rule version an existing summary was built with, then the active rule,
    // then the built-in default.
    private suspend fun resolveBloodSugarDailyRule(
        userId: Long,
        deviceId: String,
        dateKey: String,
    ): BloodSugarRuleConfigEntity {
        val ruleConfigDao = db.bloodSugarRuleConfigDao()
        val existingSummary = db.bloodSugarDailySummaryDao().getByKey(userId, deviceId, dateKey)
        val version = existingSummary?.algorithmVersion
        // A summary without a version falls through to the active rule.
        if (existingSummary != null && version != null) {
            val versionedRule = ruleConfigDao.getByVersion("daily", version)
            if (versionedRule != null) return versionedRule
        }
        ruleConfigDao.getActive("daily")?.let { return it }
        // Throws if the defaults hold no "daily" rule.
        return BloodSugarRuleDefaults.entities().first { it.ruleType == "daily" }
    }

    private suspend fun ensureDefaultBloodSugarRules() {
        db.bloodSugarRuleConfigDao().insertIgnore(BloodSugarRuleDefaults.entities())
    }

}
