/*
 * Builds one day's blood sugar summary from raw readings. It sorts them by time, keeps those whose
 * status (stored, or derived from the mmol value when stored as "unknown") is low, normal or high,
 * and derives counts, ratios, coverage, gaps, status runs and time-of-day counts. These feed a
 * chain of classifications: the quality level is computed first and gates the trend type and
 * fluctuation level, and both quality and trend then drive the reason codes and the suggestion
 * code. All thresholds come from a rule parsed from JSON by parseDailyRule, and every helper
 * relies on the list being sorted ascending by timestamp.
 */
package com.oblafen.ring.data.repository

import com.google.gson.Gson
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.BloodSugarStatus
import java.util.Calendar
import kotlin.math.ceil

object BloodSugarTrendCalculator {

    /**
     * One Gson instance serves both for reading the rule JSON and for writing the reason code list
     * into the summary.
     */
    private val gson = Gson()

    /**
     * Number of gaps longer than the threshold, and the longest gap between neighbouring readings,
     * both in whole minutes.
     */
    private data class GapStats(val count: Int, val maxMinutes: Int)
    /**
     * Longest run of consecutive readings per status, where a run breaks on a status change or an
     * over-threshold gap.
     */
    private data class ContinuousStats(val high: Int, val low: Int, val normal: Int)
    private data class TimeRangeStats(
        val nightLowCount: Int,
        val morningHighCount: Int,
        val afternoonHighCount: Int,
        val eveningHighCount: Int
    )

    /**
     * Readings whose resolved status falls outside this set are dropped from every statistic
     * except the raw count and the latest updatedAt.
     */
    private val VALID_STATUSES = setOf(
        "low",
        "normal",
        "high"
    )

    /**
     * Null or blank input, or any exception while parsing, yields a default-constructed rule, so
     * callers get a rule even from malformed config.
     */
    fun parseDailyRule(configJson: String?): BloodSugarDailyRule {
        if (configJson.isNullOrBlank()) return BloodSugarDailyRule()
        return runCatching {
            gson.fromJson(configJson, BloodSugarDailyRule::class.java)
        }.getOrDefault(BloodSugarDailyRule())
    }

    fun calculateDailySummary(
        userId: Long,
        deviceId: String,
        dateKey: String,
        dayStart: Long,
        dayEnd: Long,
        records: List<BloodSugarEntity>,
        sampleIntervalMinutes: Int,
        rule: BloodSugarDailyRule,
        algorithmVersion: String,
        now: Long = System.currentTimeMillis()
    ): BloodSugarDailySummaryEntity {
        // Sorting must come first, because coverage reads the first and last readings and the gap,
        // run and alternation checks walk neighbouring pairs.
        val sorted = records.sortedBy { it.timestamp }
        val valid = sorted.filter { recordStatus(it) in VALID_STATUSES }
        val lowCount = valid.count { recordStatus(it) == "low" }
        val normalCount = valid.count { recordStatus(it) == "normal" }
        val highCount = valid.count { recordStatus(it) == "high" }
        // Equals valid.size, since every kept reading has exactly one of the three statuses.
        val totalValid = lowCount + normalCount + highCount
        val totalRaw = sorted.size
        // Ratios are taken over valid readings, not raw ones: 6 low, 30 normal and 4 high give
        // 0.15, 0.75 and 0.10.
        val lowRatio = ratio(lowCount, totalValid)
        val normalRatio = ratio(normalCount, totalValid)
        val highRatio = ratio(highCount, totalValid)

        // Spans only the first to last valid reading, so interior gaps do not reduce it.
        val coverageMinutes = validCoverageMinutes(valid)
        // Largest gap between samples still treated as continuous, never below one interval
        val gapThreshold = (sampleIntervalMinutes * rule.maxGapMultiplier)
            .toInt()
            .coerceAtLeast(sampleIntervalMinutes)

        // With a 5-minute interval and a multiplier of 3 the threshold is 15, so a 16-minute gap
        // counts as an interruption; a multiplier of 0.5 gives 2, which is raised to 5.
        val gapStats = gapStats(valid, gapThreshold)
        val continuousStats = continuousStats(valid, gapThreshold)
        val timeStats = timeRangeStats(valid, rule)
        val expectedCount = expectedCount(dayStart, dayEnd, sampleIntervalMinutes, now)
        // Only valid readings from automatic sources count toward the auto sample ratio.
        val autoCount = valid.count { it.source.isAutoBloodSugarSource() }
        // Capped at 1, so 300 auto readings against 288 expected still report 1.0; no expected
        // readings gives 0.
        val autoSampleRatio = if (expectedCount > 0) {
            (autoCount.toFloat() / expectedCount.toFloat()).coerceAtMost(1f)
        } else {
            0f
        }

        // Must run before the later classifiers, since trend, fluctuation, reasons and suggestion
        // all treat "insufficient" specially.
        val dataQualityLevel = calculateLevel(
            validCountByStatus = totalValid,
            coverageMinutes = coverageMinutes,
            normalRatio = normalRatio,
            highRatio = highRatio,
            lowRatio = lowRatio,
            rule = rule
        )
        val trendType = calculateTrendType(
            qualityLevel = dataQualityLevel,
            highCount = highCount,
            lowCount = lowCount,
            nightLowCount = timeStats.nightLowCount,
            maxContinuousHigh = continuousStats.high,
            maxContinuousLow = continuousStats.low,
            hasHighLowAlternating = hasHighLowAlternating(valid, gapThreshold),
            rule = rule
        )
        // Abnormal ratio is high plus low, e.g. 0.10 + 0.15 = 0.25.
        val fluctuationLevel = calculateFluctuationLevel(
            qualityLevel = dataQualityLevel,
            abnormalRatio = highRatio + lowRatio,
            rule = rule
        )
        val reasonCodes = reasonCodes(
            qualityLevel = dataQualityLevel,
            trendType = trendType,
            normalCount = normalCount,
            highCount = highCount,
            lowCount = lowCount,
            coverageMinutes = coverageMinutes,
            rule = rule,
            gapCount = gapStats.count,
            timeStats = timeStats
        )

        // With no valid readings, average, max and min all fall back to 0.
        val average = if (valid.isNotEmpty()) {
            valid.map { it.bloodSugarMmol }.average().toFloat()
        } else {
            0f
        }
        val max = valid.maxOfOrNull { it.bloodSugarMmol } ?: 0f
        val min = valid.minOfOrNull { it.bloodSugarMmol } ?: 0f

        // Arguments are positional: totalValid is passed twice, the first reason code is stored
        // alongside the full list as JSON, and the boolean is true when the day began before local
        // midnight of today.
        return BloodSugarDailySummaryEntity(
            LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "blood_sugar"),
            userId,
            deviceId,
            dateKey,
            average,
            max,
            min,
            totalValid,
            totalRaw,
            totalValid,
            normalCount,
            highCount,
            lowCount,
            normalRatio,
            highRatio,
            lowRatio,
            expectedCount,
            autoSampleRatio,
            coverageMinutes,
            gapStats.maxMinutes,
            gapStats.count,
            continuousStats.high,
            continuousStats.low,
            continuousStats.normal,
            timeStats.nightLowCount,
            timeStats.morningHighCount,
            timeStats.afternoonHighCount,
            timeStats.eveningHighCount,
            dataQualityLevel,
            trendType,
            fluctuationLevel,
            reasonCodes.firstOrNull(),
            gson.toJson(reasonCodes),
            suggestionCode(dataQualityLevel, trendType),
            dayStart < startOfToday(now),
            algorithmVersion,
            sorted.maxOfOrNull { it.updatedAt },
            now,
            0,
            now,
            now
        )
    }

    /**
     * The first matching branch wins, so a short-coverage day is "insufficient" even at a high
     * abnormal ratio. Otherwise a normal ratio below the attention bound is "abnormal", at or
     * above the stable bound is "stable", and anything between is "attention". Hours are converted
     * to minutes before comparing coverage.
     */
    private fun calculateLevel(
        validCountByStatus: Int,
        coverageMinutes: Int,
        normalRatio: Float,
        highRatio: Float,
        lowRatio: Float,
        rule: BloodSugarDailyRule
    ): String = when {
        validCountByStatus < rule.minimumValidCount -> "insufficient"
        coverageMinutes < rule.minimumValidHours * 60 -> "insufficient"
        highRatio >= rule.abnormalHighRatio -> "abnormal"
        lowRatio >= rule.abnormalLowRatio -> "abnormal"
        normalRatio < rule.attentionNormalRatio -> "abnormal"
        normalRatio >= rule.stableNormalRatio -> "stable"
        else -> "attention"
    }

    /**
     * Priority order is night lows, then low runs, then high runs, then direct high/low flips,
     * then a count comparison. Equal high and low counts, including both zero, give
     * "mostly_normal".
     */
    private fun calculateTrendType(
        qualityLevel: String,
        highCount: Int,
        lowCount: Int,
        nightLowCount: Int,
        maxContinuousHigh: Int,
        maxContinuousLow: Int,
        hasHighLowAlternating: Boolean,
        rule: BloodSugarDailyRule
    ): String = when {
        qualityLevel == "insufficient" -> "unknown"
        nightLowCount >= rule.nightLowTrendCount -> "night_low_tendency"
        maxContinuousLow >= rule.continuousLowCount -> "continuous_low"
        maxContinuousHigh >= rule.continuousHighCount -> "continuous_high"
        hasHighLowAlternating -> "mixed_fluctuation"
        lowCount > highCount -> "low_tendency"
        highCount > lowCount -> "high_tendency"
        else -> "mostly_normal"
    }

    /**
     * Upper bounds are exclusive: with bounds 0.1, 0.3 and 0.5, a ratio of 0.3 is "moderate" and
     * 0.5 is "frequent".
     */
    private fun calculateFluctuationLevel(
        qualityLevel: String,
        abnormalRatio: Float,
        rule: BloodSugarDailyRule
    ): String = when {
        qualityLevel == "insufficient" -> "unknown"
        abnormalRatio < rule.fluctuationNoneMaxRatio -> "none"
        abnormalRatio < rule.fluctuationMildMaxRatio -> "mild"
        abnormalRatio < rule.fluctuationModerateMaxRatio -> "moderate"
        else -> "frequent"
    }

    /**
     * Order matters, because the first code becomes the summary's primary reason: insufficiency
     * first, then the trend, then time-of-day highs, then interruptions. An insufficient day has
     * trend "unknown", which adds no trend code.
     */
    private fun reasonCodes(
        qualityLevel: String,
        trendType: String,
        normalCount: Int,
        highCount: Int,
        lowCount: Int,
        coverageMinutes: Int,
        rule: BloodSugarDailyRule,
        gapCount: Int,
        timeStats: TimeRangeStats
    ): List<String> {
        val reasons = mutableListOf<String>()
        if (qualityLevel == "insufficient") {
            // When both coverage and count fall short, coverage is the one reported.
            reasons += if (coverageMinutes < rule.minimumValidHours * 60) {
                "COVERAGE_INSUFFICIENT"
            } else {
                "DATA_INSUFFICIENT"
            }
        }
        when (trendType) {
            "continuous_high" -> reasons += "CONTINUOUS_HIGH"
            "continuous_low" -> reasons += "CONTINUOUS_LOW"
            "night_low_tendency" -> reasons += "NIGHT_LOW_REPEATED"
            "mixed_fluctuation" -> reasons += "HIGH_LOW_ALTERNATING"
            "high_tendency" -> reasons += "HIGH_RESULT_FREQUENT"
            "low_tendency" -> reasons += "LOW_RESULT_FREQUENT"
            "mostly_normal" -> reasons += "MOSTLY_NORMAL"
        }
        // A single high reading in a window is enough to add its code.
        if (timeStats.morningHighCount > 0) reasons += "MORNING_HIGH_MORE"
        if (timeStats.afternoonHighCount > 0) reasons += "AFTERNOON_HIGH_MORE"
        if (timeStats.eveningHighCount > 0) reasons += "EVENING_HIGH_MORE"
        if (gapCount > 0) reasons += "DATA_INTERRUPTED"
        if (reasons.isEmpty() && normalCount >= maxOf(highCount, lowCount)) {
            reasons += "MOSTLY_NORMAL"
        }
        return reasons.distinct()
    }

    /**
     * Low-type trends are checked before high-type ones; "mixed_fluctuation", "mostly_normal" and
     * "unknown" with adequate data fall through to the last branch.
     */
    private fun suggestionCode(qualityLevel: String, trendType: String): String = when {
        qualityLevel == "insufficient" -> "INCREASE_MEASUREMENT_CONTINUITY"
        trendType == "continuous_low" || trendType == "night_low_tendency" || trendType == "low_tendency" -> "RECHECK_LATER"
        trendType == "continuous_high" || trendType == "high_tendency" -> "PAY_ATTENTION_TO_DIET"
        else -> "KEEP_CURRENT_HABITS"
    }

    // Uses the stored status unless it is "unknown", otherwise derives it from the value
    private fun recordStatus(record: BloodSugarEntity): String {
        val saved = record.bloodSugarStatus.takeUnless { it == "unknown" }
        return saved ?: BloodSugarStatus.fromMmol(record.bloodSugarMmol)
    }

    /**
     * Needs at least two readings; timestamps are milliseconds, so first at 08:00 and last at
     * 20:30 gives 750.
     */
    private fun validCoverageMinutes(records: List<BloodSugarEntity>): Int {
        if (records.size < 2) return 0
        return ((records.last().timestamp - records.first().timestamp) / 60_000L)
            .toInt()
            .coerceAtLeast(0)
    }

    /**
     * Integer division truncates, so a 9 min 59 s gap counts as 9. Only gaps strictly above the
     * threshold are counted.
     */
    private fun gapStats(records: List<BloodSugarEntity>, thresholdMinutes: Int): GapStats {
        if (records.size < 2) return GapStats(0, 0)
        var count = 0
        var maxGap = 0
        records.zipWithNext().forEach { (previous, current) ->
            val gap = ((current.timestamp - previous.timestamp) / 60_000L).toInt().coerceAtLeast(0)
            maxGap = maxOf(maxGap, gap)
            if (gap > thresholdMinutes) count += 1
        }
        return GapStats(count, maxGap)
    }

    /**
     * Example with a threshold of 15: high, high, then high after a 20-minute gap gives runs of 2
     * and 1, so the high maximum is 2.
     */
    private fun continuousStats(records: List<BloodSugarEntity>, thresholdMinutes: Int): ContinuousStats {
        var maxHigh = 0
        var maxLow = 0
        var maxNormal = 0
        var currentStatus: String? = null
        var currentCount = 0
        var previous: BloodSugarEntity? = null

        records.forEach { record ->
            val status = recordStatus(record)
            val sameStatus = status == currentStatus
            // The first reading always starts a run of 1 because currentStatus is still null.
            val withinGap = previous == null ||
                ((record.timestamp - previous!!.timestamp) / 60_000L) <= thresholdMinutes
            currentCount = if (sameStatus && withinGap) currentCount + 1 else 1
            currentStatus = status
            when (status) {
                "high" -> maxHigh = maxOf(maxHigh, currentCount)
                "low" -> maxLow = maxOf(maxLow, currentCount)
                "normal" -> maxNormal = maxOf(maxNormal, currentCount)
            }
            previous = record
        }
        return ContinuousStats(maxHigh, maxLow, maxNormal)
    }

    /**
     * True on the first neighbouring pair within the threshold that flips directly between high
     * and low; high, normal, low does not qualify.
     */
    private fun hasHighLowAlternating(records: List<BloodSugarEntity>, thresholdMinutes: Int): Boolean =
        records.zipWithNext().any { (previous, current) ->
            val withinGap = ((current.timestamp - previous.timestamp) / 60_000L) <= thresholdMinutes
            val previousStatus = recordStatus(previous)
            val currentStatus = recordStatus(current)
            withinGap && (
                (previousStatus == "high" && currentStatus == "low") ||
                    (previousStatus == "low" && currentStatus == "high")
                )
        }

    /**
     * Hours come from a Calendar in the device's default time zone, so the same timestamp may fall
     * in a different window elsewhere.
     */
    private fun timeRangeStats(records: List<BloodSugarEntity>, rule: BloodSugarDailyRule): TimeRangeStats {
        var nightLow = 0
        var morningHigh = 0
        var afternoonHigh = 0
        var eveningHigh = 0
        records.forEach { record ->
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = record.timestamp
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val status = recordStatus(record)
            // The window may wrap past midnight. With start 22 and end 6, hours 22, 23 and 0 to 5
            // count as night.
            val inNight = if (rule.nightStartHour < rule.nightEndHour) {
                hour >= rule.nightStartHour && hour < rule.nightEndHour
            } else {
                hour >= rule.nightStartHour || hour < rule.nightEndHour
            }
            // Night lows are counted independently of the high-reading windows below.
            if (inNight && status == "low") {
                nightLow += 1
            }
            if (status == "high") {
                // High readings between hour 0 and 5 fall into no window and are not counted here.
                when (hour) {
                    in 6..11 -> morningHigh += 1
                    in 12..17 -> afternoonHigh += 1
                    in 18..23 -> eveningHigh += 1
                }
            }
        }
        return TimeRangeStats(nightLow, morningHigh, afternoonHigh, eveningHigh)
    }

    /**
     * Counts slots from dayStart to the earlier of dayEnd and now, so today only counts elapsed
     * time. 600 elapsed minutes at a 5-minute interval give 120; at 7 minutes, ceil(85.7) = 86. An
     * interval of 0 is treated as 1, and now before dayStart gives 0.
     */
    private fun expectedCount(
        dayStart: Long,
        dayEnd: Long,
        intervalMinutes: Int,
        now: Long
    ): Int {
        val effectiveEnd = minOf(dayEnd, now).coerceAtLeast(dayStart)
        val minutes = ((effectiveEnd - dayStart) / 60_000L).toInt().coerceAtLeast(0)
        return ceil(minutes.toDouble() / intervalMinutes.coerceAtLeast(1).toDouble()).toInt()
    }

    /**
     * Returns 0 for an empty total instead of dividing by zero.
     */
    private fun ratio(count: Int, total: Int): Float =
        if (total > 0) count.toFloat() / total.toFloat() else 0f

    /**
     * Local midnight of the day containing now, in the default time zone.
     */
    private fun startOfToday(now: Long): Long {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.timeInMillis
    }

    /**
     * Works on a nullable receiver: null is never automatic; otherwise a case-insensitive match of
     * "device_history", or any source containing "auto", counts.
     */
    private fun String?.isAutoBloodSugarSource(): Boolean =
        equals("device_history", ignoreCase = true) ||
            this?.contains("auto", ignoreCase = true) == true
}
