/*
 * Turns a day's stored sleep, activity, heart-rate, blood-oxygen and temperature data into
 * DailyHealthMetricSource records for the daily health score. Each public method first asks
 * DailyHealthV2ScoreCalculator for a score and returns null if none comes back. Otherwise it fills
 * a snapshot map, started by baseSnapshot with the user's profile fields, with the metric's raw
 * figures and bucket labels. It then hands everything to source, which clamps the score and stamps
 * the newest update time. The methods share no state, so they may be called in any order.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.SleepDailySummaryEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

internal object DailyHealthMetricSourceCalculator {
    fun sleep(
        profile: DailyHealthRuleProfile, analysisDate: String, summary: SleepDailySummaryEntity, sessions: List<SleepSessionEntity>,
        stages: List<SleepStageEntity>, zoneId: ZoneId,
    ): DailyHealthMetricSource? {
        val score = DailyHealthV2ScoreCalculator.sleep(stages, sessions) ?: return null
        // Onset is the earliest session start on the shifted clock from sleepOnsetHour, so a 23:00
        // start (23.0) beats a 01:00 start (25.0); with no sessions onset is null and sleep_time
        // is written as 0.0.
        val onset = sessions.minOfOrNull { sleepOnsetHour(it.startTime, zoneId) }
        val snapshot = baseSnapshot(profile)
        snapshot["sleep_minutes"] = score.actualMinutes
        // Hours as a fraction: 450 actual minutes give 7.5.
        snapshot["sleep_duration"] = score.actualMinutes / 60.0
        snapshot["sleep_time"] = onset ?: 0.0
        snapshot["awake_times"] = score.effectiveAwakeCount
        snapshot["deep_minutes"] = score.deepMinutes
        snapshot["awake_minutes"] = score.awakeMinutes
        snapshot["light_minutes"] = score.lightMinutes
        snapshot["rem_minutes"] = score.remMinutes
        snapshot["session_count"] = summary.sessionCount
        snapshot["sleep_efficiency"] = score.efficiencyPercent
        snapshot["deep_sleep_ratio"] = score.deepPercent
        snapshot["dim1_sleep_onset"] = sleepOnsetBucket(onset)
        snapshot["dim2_duration"] = sleepDurationBucket(score.actualMinutes)
        // Two effective awakenings still count as the lower bucket; three move the day to the
        // upper one.
        snapshot["dim3_awake_count"] = if (score.effectiveAwakeCount <= 2) "<=2" else ">2"
        // The source timestamp is the later of the summary's update and creation times.
        return source(DailyHealthScoreMetric.SLEEP, analysisDate, snapshot, score.score, maxOf(summary.updatedAt, summary.createdAt))
    }

    fun activity(profile: DailyHealthRuleProfile, analysisDate: String, summary: ActivityDailySummaryEntity): DailyHealthMetricSource? {
        // Only the step total feeds the score; distance and calories go into the snapshot alone.
        val score = DailyHealthV2ScoreCalculator.activity(summary.totalSteps) ?: return null
        val snapshot = baseSnapshot(profile)
        snapshot["steps"] = summary.totalSteps
        snapshot["distance_meters"] = summary.totalDistance
        snapshot["calories_kcal"] = summary.totalCalories
        snapshot["dim1_steps"] = stepsBucket(summary.totalSteps)
        return source(DailyHealthScoreMetric.ACTIVITY, analysisDate, snapshot, score, summary.updatedAt)
    }

    fun heartRate(
        profile: DailyHealthRuleProfile, analysisDate: String, summary: HeartRateDailySummaryEntity, records: List<HeartRateEntity>,
        sleepIntervals: List<DailyHealthTimeInterval>, sportIntervals: List<DailyHealthTimeInterval>,
    ): DailyHealthMetricSource? {
        // The sleep and sport intervals are used only by the score calculator, while resting and
        // latest bpm are copied from the summary rather than derived from the records.
        val score = DailyHealthV2ScoreCalculator.heartRate(records, sleepIntervals, sportIntervals) ?: return null
        val snapshot = baseSnapshot(profile)
        snapshot["heart_rate"] = score.representative
        snapshot["avg_hr"] = score.average
        snapshot["min_hr"] = score.minimum
        snapshot["max_hr"] = score.maximum
        snapshot["resting_hr"] = summary.restingBpm
        snapshot["latest_hr"] = summary.latestBpm
        snapshot["abnormal_count"] = score.abnormalCount
        snapshot["effective_low_event_count"] = score.effectiveLowEventCount
        snapshot["effective_high_event_count"] = score.effectiveHighEventCount
        snapshot["dim1_hr_range"] = heartRateBucket(score.representative)
        // Overwrites the base "none"; the label depends on both the representative rate and the
        // abnormal count.
        snapshot["dim2_abnormal"] = heartRateAbnormalBucket(score.abnormalCount, score.representative)
        // The later of the summary and the newest record wins; with no records the 0L fallback
        // leaves the summary's time in charge.
        return source(DailyHealthScoreMetric.HEART_RATE, analysisDate, snapshot, score.score, maxOf(summary.updatedAt, records.maxOfOrNull { it.updatedAt } ?: 0L))
    }

    fun bloodOxygen(
        profile: DailyHealthRuleProfile, analysisDate: String, summary: BloodOxygenDailySummaryEntity, records: List<BloodOxygenEntity>,
    ): DailyHealthMetricSource? {
        val score = DailyHealthV2ScoreCalculator.bloodOxygen(records) ?: return null
        val snapshot = baseSnapshot(profile)
        snapshot["spO2"] = score.representative
        // The same representative value is stored under both spellings of the key, so readers of
        // either find it.
        snapshot["spo2"] = score.representative
        snapshot["avg_spo2"] = score.average
        snapshot["min_spo2"] = score.minimum
        snapshot["max_spo2"] = score.maximum
        snapshot["effective_low_event_count"] = score.effectiveLowEventCount
        snapshot["abnormal_count"] = score.abnormalCount
        snapshot["isolated_low_count"] = score.isolatedLowCount
        snapshot["dim1_spo2_range"] = spo2Bucket(score.representative)
        snapshot["dim2_abnormal"] = spo2AbnormalBucket(score.abnormalCount)
        return source(DailyHealthScoreMetric.BLOOD_OXYGEN, analysisDate, snapshot, score.score, maxOf(summary.updatedAt, records.maxOfOrNull { it.updatedAt } ?: 0L))
    }

    fun temperature(
        profile: DailyHealthRuleProfile, analysisDate: String, summary: TemperatureDailySummaryEntity, records: List<TemperatureEntity>,
        sportIntervals: List<DailyHealthTimeInterval>,
    ): DailyHealthMetricSource? {
        val score = DailyHealthV2ScoreCalculator.temperature(records, sportIntervals) ?: return null
        val snapshot = baseSnapshot(profile)
        snapshot["temperature"] = score.representative
        snapshot["avg_temperature"] = score.average
        snapshot["min_temperature"] = score.minimum
        snapshot["max_temperature"] = score.maximum
        // These keys appear only when the calculator reports an effective extreme, and the value
        // is stored as a Float.
        score.effectiveHighMaximum?.let { snapshot["effective_high_temperature"] = it.toFloat() }
        score.effectiveLowMinimum?.let { snapshot["effective_low_temperature"] = it.toFloat() }
        snapshot["effective_high_event_count"] = score.effectiveHighEventCount
        snapshot["effective_low_event_count"] = score.effectiveLowEventCount
        snapshot["high_temp_count"] = score.highCount
        snapshot["low_temp_count"] = score.lowCount
        snapshot["isolated_temperature_count"] = score.isolatedCount
        snapshot["dim1_temp_range"] = temperatureBucket(score.representative)
        // Any high or low reading marks the day abnormal; only both counts at zero keep "none".
        snapshot["dim2_abnormal"] = if (score.highCount <= 0 && score.lowCount <= 0) "none" else "abnormal"
        return source(DailyHealthScoreMetric.TEMPERATURE, analysisDate, snapshot, score.score, maxOf(summary.updatedAt, records.maxOfOrNull { it.updatedAt } ?: 0L))
    }

    /**
     * Scores are clamped into 0..100, so 104 is stored as 100 and -3 as 0.
     */
    private fun source(metric: DailyHealthScoreMetric, date: String, snapshot: Map<String, Any?>, score: Int, sourceUpdatedAt: Long) =
        DailyHealthMetricSource(metric, date, snapshot, score.coerceIn(0, 100), sourceUpdatedAt)

    /**
     * Every snapshot starts with dim2_abnormal set to "none"; metrics that write that key later
     * replace the value but, in a LinkedHashMap, keep its first position, and sleep and activity
     * never overwrite it.
     */
    private fun baseSnapshot(profile: DailyHealthRuleProfile): MutableMap<String, Any?> = linkedMapOf<String, Any?>(
        "dim2_abnormal" to "none",
    ).apply {
        // Each profile field is optional; a null field leaves its keys out of the snapshot rather
        // than storing null.
        profile.age?.let { age ->
            this["age"] = age
            this["dim2_age"] = activityAgeBucket(age)
            // dim3_age and dim4_age always hold the same compact bucket, so age 45 gives "40-60"
            // in both.
            this["dim3_age"] = compactAgeBucket(age)
            this["dim4_age"] = compactAgeBucket(age)
        }
        profile.genderCode?.let { this["gender"] = it }
        profile.genderText?.let { this["dim3_gender"] = it; this["dim4_gender"] = it }
        profile.bmi?.let { this["bmi"] = it }
        profile.obesityText?.let { this["dim4_obesity"] = it }
    }

    /**
     * The later bands close on their upper ages, so 30 is in the second band, 65 in the fourth and
     * 66 in the last.
     */
    private fun activityAgeBucket(age: Int): String =
        if (age < 18) "18以下" else if (age <= 30) "19-30之间" else if (age <= 50) "31-50之间" else if (age <= 65) "51-65之间" else "65以上"
    private fun compactAgeBucket(age: Int): String = if (age < 18) "<18" else if (age <= 40) "18-40" else if (age <= 60) "40-60" else "60+"
    /**
     * Lower bounds are inclusive: 7000 and 9999 steps both fall in "7000-9999", and 3999 steps
     * gets the lowest label.
     */
    private fun stepsBucket(steps: Int): String = if (steps >= 10_000) ">=10000" else if (steps >= 7_000) "7000-9999" else if (steps >= 4_000) "4000-6999" else "4000以下"
    private fun heartRateBucket(value: Int): String = if (value < 60) "<60" else if (value <= 100) "60-100" else ">100"
    /**
     * A zero count gives "none" whatever the rate; otherwise the rate picks low or high and the
     * count picks strength, so rate 55 with 12 events gets the first low label and with 4 events
     * the second, while a rate within 60..100 gives "none" even when events were counted.
     */
    private fun heartRateAbnormalBucket(count: Int, value: Int): String = when {
        count <= 0 -> "none"
        value < 60 && count > 10 -> "明显异常 - 心率过低（心率小于60）次数大于10次"
        value < 60 -> "轻微异常 - 心率过低（心率小于60）次数5-10次之间"
        value > 100 && count > 10 -> "明显异常 - 心率过高（心率大于100）次数大于10次"
        value > 100 -> "轻微异常 - 心率过高（心率大于100）次数5-10次之间"
        else -> "none"
    }

    /**
     * 95 still counts as the middle band; 96 and above take the top one, and below 90 the lowest.
     */
    private fun spo2Bucket(value: Int): String = if (value < 90) "<90" else if (value <= 95) "在90%-95%这个区间" else "大于95%"
    private fun spo2AbnormalBucket(count: Int): String = if (count <= 0) "none" else if (count <= 3) "轻微异常 - 血氧低于95% 次数小于等于3次" else "明显异常 - 血氧低于95%次数大于3次"
    /**
     * 37.5 is already the high band and 36.0 the middle one; only values below 36 get "<36".
     */
    private fun temperatureBucket(value: Float): String = if (value >= 37.5f) ">=37.5" else if (value < 36f) "<36" else "35℃-37.5℃之间"

    // Hour of day as a decimal; times before noon count as past midnight (24+).
    private fun sleepOnsetHour(startTime: Long, zoneId: ZoneId): Double {
        // Converts the epoch-millisecond start into wall-clock time in the given zone, so the same
        // instant can give different hours in different zones.
        val time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTime), zoneId)
        val raw = time.hour + time.minute / 60.0
        // Moving morning hours past 24 keeps one night in order: 23:30 gives 23.5 and 01:15 gives
        // 25.25, so minOfOrNull finds the earliest bedtime and the bucket can tell late from
        // early.
        return if (raw < 12.0) raw + 24.0 else raw
    }

    private fun sleepOnsetBucket(value: Double?): String {
        // A null onset, from a day with no sessions, gets no range label.
        val onset = value ?: return ""
        // Both 22.0 and 24.0 fall in "22-24"; because hours from noon on are left unshifted, a
        // 15:00 start also lands in "<22".
        return if (onset < 22.0) "<22" else if (onset <= 24.0) "22-24" else ">24"
    }

    /**
     * Edges: 360 minutes is already "6-7h", 420 is "7-9h", 540 is still "7-9h" and 541 becomes
     * ">9h".
     */
    private fun sleepDurationBucket(minutes: Int): String =
        if (minutes < 360) "<6h" else if (minutes < 420) "6-7h" else if (minutes <= 540) "7-9h" else ">9h"
}
