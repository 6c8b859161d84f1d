/*
 * Turns ring health records into per-metric daily scores and combines those scores into one capped
 * overall score, keeping no state between calls. Sleep, heart rate, blood oxygen and temperature
 * each filter their records and return null when the data is too thin. Otherwise they map the
 * remaining figures onto fixed score bands, while activity bands a plain step count. The vital
 * metrics must first pass a shared coverage check, then group consecutive out-of-range readings
 * into events through two run-detection helpers. The overall method weights a map of component
 * scores, needs enough of them present, and lowers its ceiling when components score poorly.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.core.common.BloodOxygenValueFilter
import com.oblafen.ring.core.common.HeartRateValueFilter
import com.oblafen.ring.core.common.TemperatureValueFilter
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import kotlin.math.roundToInt

/**
 * Pure scoring calculator. Callers provide only health records, context intervals and
 * already-filtered component totals.
 */
object DailyHealthV2ScoreCalculator {
    const val SCORING_RULE_VERSION = "2.8"
    const val MINIMUM_SLEEP_MINUTES = 180
    /**
     * Four hours in milliseconds, which is 14,400,000.
     */
    const val MINIMUM_VITAL_COVERAGE_MILLIS = 4L * 60L * 60L * 1_000L
    const val MINIMUM_VITAL_RECORD_COUNT = 6
    const val SPORT_RECOVERY_MILLIS = 30L * 60L * 1_000L

    private const val STAGE_DEEP = 0
    private const val STAGE_LIGHT = 1
    private const val STAGE_REM = 2
    private const val STAGE_AWAKE = 3
    private const val MINUTE_MILLIS = 60_000L
    /**
     * Stage or awake intervals separated by at most one minute still count as touching when
     * coverage and awake periods are merged.
     */
    private const val STAGE_COVERAGE_TOLERANCE_MILLIS = MINUTE_MILLIS
    /**
     * Heart readings more than 15 minutes apart split a run, while blood oxygen and temperature
     * allow 90 minutes.
     */
    private const val HEART_EVENT_GAP_MILLIS = 15L * MINUTE_MILLIS
    private const val VITAL_EVENT_GAP_MILLIS = 90L * MINUTE_MILLIS
    /**
     * An awake period counts as an effective awakening only when its merged length is at least
     * three minutes.
     */
    private const val EFFECTIVE_AWAKE_MINUTES = 3
    private const val MINIMUM_OVERALL_WEIGHT = 65

    /**
     * The weights add up to 100, so the sum of the present metrics' weights reads directly as a
     * percentage of the full score.
     */
    val OVERALL_WEIGHTS: Map<DailyHealthScoreMetric, Int> = linkedMapOf(
        DailyHealthScoreMetric.SLEEP to 30,
        DailyHealthScoreMetric.ACTIVITY to 10,
        DailyHealthScoreMetric.HEART_RATE to 25,
        DailyHealthScoreMetric.BLOOD_OXYGEN to 20,
        DailyHealthScoreMetric.TEMPERATURE to 15,
    )

    private val VITAL_METRICS = setOf(
        DailyHealthScoreMetric.HEART_RATE,
        DailyHealthScoreMetric.BLOOD_OXYGEN,
        DailyHealthScoreMetric.TEMPERATURE,
    )

    /**
     * Any early return inside the per-session loop exits this whole method, so one unusable
     * session voids the result for all sessions.
     */
    fun sleep(
        stages: List<SleepStageEntity>,
        sessions: List<SleepSessionEntity>,
    ): DailyHealthSleepScoreResult? {
        // Stage types outside 0..3 and zero-length or inverted stages are dropped before any total
        // is taken.
        val normalized = stages.filter {
            it.stageType in 0..3 && it.durationMinutes > 0 && it.endTime > it.startTime
        }
        if (normalized.isEmpty()) return null
        // A night must contain at least one deep, one light and one REM stage, otherwise no score
        // is produced.
        if (normalized.none { it.stageType == STAGE_DEEP } ||
            normalized.none { it.stageType == STAGE_LIGHT } ||
            normalized.none { it.stageType == STAGE_REM }
        ) {
            return null
        }
        val deepMinutes = normalized.filter { it.stageType == STAGE_DEEP }.sumOf { it.durationMinutes }
        val lightMinutes = normalized.filter { it.stageType == STAGE_LIGHT }.sumOf { it.durationMinutes }
        val remMinutes = normalized.filter { it.stageType == STAGE_REM }.sumOf { it.durationMinutes }
        // Asleep time sums the stored durationMinutes fields, not timestamps, and must reach 180
        // minutes.
        val asleepMinutes = deepMinutes + lightMinutes + remMinutes
        if (asleepMinutes < MINIMUM_SLEEP_MINUTES) return null

        val sleepFactsBySession = linkedMapOf<String, MutableList<SleepStageEntity>>()
        normalized.forEach { stage ->
            sleepFactsBySession.getOrPut(stage.sessionLocalId) { mutableListOf() } += stage
        }
        // Sessions holding only awake stages are dropped, so every remaining session has a
        // sleeping span.
        val completeSleepFactsBySession = sleepFactsBySession.filterValues { facts ->
            facts.any { stage -> stage.isSleepingStage() }
        }
        if (completeSleepFactsBySession.isEmpty()) return null

        var actualSleepWindowMinutes = 0
        var awakeMinutes = 0
        var effectiveAwakeCount = 0
        completeSleepFactsBySession.forEach { (sessionId, facts) ->
            val sleepingFacts = facts.filter { it.isSleepingStage() }
            val sleepStart = sleepingFacts.minOf { it.startTime }
            val sleepEnd = sleepingFacts.maxOf { it.endTime }
            if (sleepEnd <= sleepStart) return null
            // A session is used only if it has the same local id, a positive length and fully
            // encloses the sleeping span of its stages.
            val session = sessions.firstOrNull { candidate ->
                candidate.localId == sessionId &&
                    candidate.endTime > candidate.startTime &&
                    candidate.startTime <= sleepStart &&
                    candidate.endTime >= sleepEnd
            }
            // Integer division truncates partial minutes, so a window of 7 hours 30 seconds
            // becomes 420 minutes.
            val sessionWindowMinutes = session?.let { ((it.endTime - it.startTime) / MINUTE_MILLIS).toInt() }
            val stageCoverage = hasCompleteSleepStageCoverage(facts)
            // A session without gap-free stage coverage is accepted only when a matching enclosing
            // session supplies the window length.
            if (!stageCoverage && sessionWindowMinutes == null) return null

            // Awake stages are clipped to the sleeping span and merged, so two awake stages one
            // minute apart count as one awakening.
            val awakeIntervals = mergeIntervals(
                facts
                    .filter { it.stageType == STAGE_AWAKE && it.endTime > sleepStart && it.startTime < sleepEnd }
                    .map { DailyHealthTimeInterval(maxOf(it.startTime, sleepStart), minOf(it.endTime, sleepEnd)) }
                    .filter { it.end > it.start },
                MINUTE_MILLIS,
            )
            val sessionAwakeMinutes = awakeIntervals.sumOf { ((it.end - it.start) / MINUTE_MILLIS).toInt() }
            awakeMinutes += sessionAwakeMinutes
            effectiveAwakeCount += awakeIntervals.count { it.end - it.start >= EFFECTIVE_AWAKE_MINUTES * MINUTE_MILLIS }

            val stageSleepMinutes = sleepingFacts.sumOf { it.durationMinutes } + sessionAwakeMinutes
            val windowMinutes = ((sleepEnd - sleepStart) / MINUTE_MILLIS).toInt()
            // The window is the largest of the candidate lengths, which keeps efficiency at or
            // below 100 percent in the usual case. For example, 370 asleep minutes with a
            // 400-minute window gives 92.5 percent.
            actualSleepWindowMinutes += when {
                stageCoverage -> maxOf(stageSleepMinutes, windowMinutes, sessionWindowMinutes ?: 0)
                else -> maxOf(stageSleepMinutes, sessionWindowMinutes ?: 0)
            }
        }

        if (actualSleepWindowMinutes <= 0) return null
        val efficiencyPercent = asleepMinutes * 100.0 / actualSleepWindowMinutes
        val deepPercent = deepMinutes * 100.0 / asleepMinutes
        val durationScore = when {
            asleepMinutes >= 420 -> 30
            asleepMinutes >= 360 -> 20
            asleepMinutes >= 300 -> 10
            else -> 5
        }
        val efficiencyScore = when {
            efficiencyPercent >= 90.0 -> 20
            efficiencyPercent >= 85.0 -> 17
            efficiencyPercent >= 80.0 -> 13
            efficiencyPercent >= 75.0 -> 8
            else -> 3
        }
        // The 40..60 band is checked first, so a deep share of 70 percent falls through to the
        // 30-percent band and scores 15.
        val deepScore = when {
            deepPercent in 40.0..60.0 -> 20
            deepPercent >= 30.0 -> 15
            deepPercent >= 20.0 -> 10
            else -> 5
        }
        // For example, three effective awakenings score 20, and five or more score 5.
        val awakenessScore = when {
            effectiveAwakeCount <= 1 -> 30
            effectiveAwakeCount <= 3 -> 20
            effectiveAwakeCount == 4 -> 10
            else -> 5
        }
        // The four parts have maxima of 30, 20, 20 and 30, so the score ranges from 16 to 100.
        return DailyHealthSleepScoreResult(
            score = durationScore + efficiencyScore + deepScore + awakenessScore,
            actualMinutes = asleepMinutes,
            deepMinutes = deepMinutes,
            lightMinutes = lightMinutes,
            remMinutes = remMinutes,
            awakeMinutes = awakeMinutes,
            effectiveAwakeCount = effectiveAwakeCount,
            efficiencyPercent = efficiencyPercent,
            deepPercent = deepPercent,
        )
    }

    /**
     * Bands are inclusive at their lower edge, so 6,999 steps score 65 and fewer than 500 give no
     * score at all.
     */
    fun activity(steps: Int): Int? = when {
        steps >= 10_000 -> 100
        steps >= 7_000 -> 80
        steps >= 4_000 -> 65
        steps >= 500 -> 45
        else -> null
    }

    fun heartRate(
        records: List<HeartRateEntity>,
        sleepIntervals: List<DailyHealthTimeInterval>,
        sportIntervals: List<DailyHealthTimeInterval>,
    ): DailyHealthHeartRateScoreResult? {
        // Readings that fall inside sleep or sport intervals are excluded, so only waking, resting
        // heart rate is scored. Sorting by time is needed because event detection relies on
        // consecutive order.
        val usable = records
            .filter { HeartRateValueFilter.isValidBpm(it.bpm) }
            .filter { record ->
                sleepIntervals.none { it.contains(record.timestamp) } &&
                    sportIntervals.none { it.contains(record.timestamp) }
            }
            .sortedBy { it.timestamp }
        if (!hasVitalCoverage(usable.map { it.timestamp })) return null

        // Readings below 60 or above 100 bpm form an event only when at least three of them in the
        // same direction follow each other within 15 minutes.
        val events = directionalEvents(
            records = usable.map { TimestampedValue(it.timestamp, it.bpm) },
            direction = { bpm -> when { bpm < 60 -> -1; bpm > 100 -> 1; else -> 0 } },
            minimumCount = 3,
            maximumGapMillis = HEART_EVENT_GAP_MILLIS,
        )
        val low = events.filter { it.direction < 0 }
        val high = events.filter { it.direction > 0 }
        val anomalous = events.flatMap { it.values }
        val average = usable.map { it.bpm }.average()
        // Order matters here: a single extreme value below 50 or above 120 inside any event forces
        // 35. A clean day with an average between 60 and 100 scores 100, and no events with an
        // average outside that range scores 75.
        val score = when {
            events.isEmpty() && average in 60.0..100.0 -> 100
            anomalous.any { it < 50 || it > 120 } -> 35
            events.isNotEmpty() -> 60
            else -> 75
        }
        // The representative value prefers the lowest reading of a low event, then the highest
        // reading of a high event, then the rounded average.
        return DailyHealthHeartRateScoreResult(
            score = score,
            average = average,
            minimum = usable.minOf { it.bpm },
            maximum = usable.maxOf { it.bpm },
            representative = low.flatMap { it.values }.minOrNull()
                ?: high.flatMap { it.values }.maxOrNull()
                ?: average.roundToInt(),
            effectiveLowEventCount = low.size,
            effectiveHighEventCount = high.size,
            abnormalCount = anomalous.size,
        )
    }

    fun bloodOxygen(records: List<BloodOxygenEntity>): DailyHealthBloodOxygenScoreResult? {
        val usable = records
            .filter { BloodOxygenValueFilter.isValidSpo2(it.spo2) }
            .sortedBy { it.timestamp }
        if (!hasVitalCoverage(usable.map { it.timestamp })) return null
        // At least two readings below 95 within 90 minutes of each other form an event, and a lone
        // low reading does not.
        val events = binaryEvents(
            records = usable.map { TimestampedValue(it.timestamp, it.spo2) },
            matches = { it < 95 },
            minimumCount = 2,
            maximumGapMillis = VITAL_EVENT_GAP_MILLIS,
        )
        val anomalous = events.flatMap { it.values }
        val lowRecordCount = usable.count { it.spo2 < 95 }
        val average = usable.map { it.spo2 }.average()
        // The score depends only on the lowest value inside an event. For example, 89 scores 35,
        // 91 scores 60, 94 scores 80, and no event scores 100.
        return DailyHealthBloodOxygenScoreResult(
            score = when (anomalous.minOrNull()) {
                null -> 100
                in Int.MIN_VALUE until 90 -> 35
                in 90..92 -> 60
                else -> 80
            },
            average = average,
            minimum = usable.minOf { it.spo2 },
            maximum = usable.maxOf { it.spo2 },
            representative = anomalous.minOrNull() ?: average.roundToInt(),
            effectiveLowEventCount = events.size,
            abnormalCount = anomalous.size,
            isolatedLowCount = maxOf(0, lowRecordCount - anomalous.size),
        )
    }

    fun temperature(
        records: List<TemperatureEntity>,
        sportIntervals: List<DailyHealthTimeInterval>,
    ): DailyHealthTemperatureScoreResult? {
        // Only readings inside sport intervals are removed here, so readings taken during sleep
        // still count.
        val usable = records
            .filter { TemperatureValueFilter.isValidCelsius(it.temperature) }
            .filter { record -> sportIntervals.none { it.contains(record.timestamp) } }
            .sortedBy { it.timestamp }
        if (!hasVitalCoverage(usable.map { it.timestamp })) return null
        // Readings below 35.0 °C or from 37.5 °C upward form an event when at least two in the
        // same direction follow each other within 90 minutes.
        val events = directionalEvents(
            records = usable.map { TimestampedValue(it.timestamp, it.temperature) },
            direction = { temperature ->
                when {
                    temperature < 35.0f -> -1
                    temperature >= 37.5f -> 1
                    else -> 0
                }
            },
            minimumCount = 2,
            maximumGapMillis = VITAL_EVENT_GAP_MILLIS,
        )
        val low = events.filter { it.direction < 0 }
        val high = events.filter { it.direction > 0 }
        val anomalousLowCount = low.flatMap { it.values }.size
        val anomalousHighCount = high.flatMap { it.values }.size
        val anomalousCount = anomalousLowCount + anomalousHighCount
        // Counts every out-of-range reading, including those that never joined an event, so the
        // difference gives the isolated count.
        val nonEventCount = usable.count { it.temperature < 35.0f || it.temperature >= 37.5f }
        val average = usable.map { it.temperature.toDouble() }.average()
        val highestAnomalous = high.flatMap { it.values }.maxOrNull()
        // Any low event scores 35 regardless of highs. Otherwise the highest reading inside a high
        // event picks the band, for example 38.2 °C scores 60.
        val score = when {
            low.isNotEmpty() -> 35
            highestAnomalous == null -> 100
            highestAnomalous >= 38.5f -> 35
            highestAnomalous >= 38.0f -> 60
            else -> 80
        }
        return DailyHealthTemperatureScoreResult(
            score = score,
            average = average,
            minimum = usable.minOf { it.temperature },
            maximum = usable.maxOf { it.temperature },
            representative = highestAnomalous
                ?: low.flatMap { it.values }.minOrNull()
                ?: average.toFloat(),
            effectiveHighEventCount = high.size,
            effectiveLowEventCount = low.size,
            effectiveHighMaximum = highestAnomalous,
            effectiveLowMinimum = low.flatMap { it.values }.minOrNull(),
            highCount = anomalousHighCount,
            lowCount = anomalousLowCount,
            isolatedCount = maxOf(0, nonEventCount - anomalousCount),
        )
    }

    // Pressure is not scored yet; calling this always throws.
    fun pressure(
        records: List<PressureEntity>,
        sportIntervals: List<DailyHealthTimeInterval>,
    ): DailyHealthPressureScoreResult = pending("pressure")

    /**
     * A trustworthy overall score requires real sleep and activity plus at least one
     * real vital, at least three valid components, and at least 65% of the total weight.
     * Otherwise the result is null.
     */
    fun overall(componentScores: Map<DailyHealthScoreMetric, Int>): DailyHealthOverallScoreResult? {
        // Metrics without a weight are ignored throughout. Sleep, activity and a vital must all be
        // present.
        val validInput = componentScores.filterKeys { it in OVERALL_WEIGHTS }
        if (DailyHealthScoreMetric.SLEEP !in validInput || DailyHealthScoreMetric.ACTIVITY !in validInput) return null
        if (validInput.keys.none { it in VITAL_METRICS }) return null
        if (validInput.size < 3) return null

        val coverage = overallCoverage(validInput)
        val weight = coverage.validWeight
        // With exactly three metrics only sleep, activity and heart rate reach 65, since blood
        // oxygen makes 60 and temperature 55.
        if (weight < MINIMUM_OVERALL_WEIGHT) return null
        // Scores are clamped to 0..100 before weighting. For example, sleep 80, activity 65 and
        // heart rate 100 give 5550 / 65, about 85.4.
        val weightedAverage = validInput.entries.sumOf { (metric, score) ->
            score.coerceIn(0, 100) * OVERALL_WEIGHTS.getValue(metric)
        } / weight.toDouble()

        // Caps only ever lower the ceiling: a worst-band blood oxygen or temperature score, or two
        // low components, limit it to 59, and one component below 60 limits it to 79.
        var cap = 100
        val reasons = mutableListOf<String>()
        if (validInput[DailyHealthScoreMetric.BLOOD_OXYGEN] == 35) {
            cap = minOf(cap, 59)
            reasons += "blood_oxygen_35"
        }
        if (validInput[DailyHealthScoreMetric.TEMPERATURE] == 35) {
            cap = minOf(cap, 59)
            reasons += "temperature_35"
        }
        // This count reads the unclamped input values.
        val belowSixty = validInput.values.count { it < 60 }
        if (belowSixty >= 2) {
            cap = minOf(cap, 59)
            reasons += "multiple_metrics_below_60"
        } else if (belowSixty == 1) {
            cap = minOf(cap, 79)
            reasons += "metric_below_60"
        }

        // The final score is the rounded weighted average, limited by the cap, so 85.4 with one
        // component below 60 becomes 79.
        return DailyHealthOverallScoreResult(
            componentScores = coverage.componentScores,
            missingMetrics = coverage.missingMetrics,
            validMetricCount = coverage.validMetricCount,
            validWeight = weight,
            rawWeightedScore = weightedAverage,
            scoreCap = cap,
            capReasons = reasons,
            finalScore = minOf(weightedAverage.roundToInt(), cap),
        )
    }

    /** Summarizes which weighted metrics are present, their clamped scores and their total weight. */
    fun overallCoverage(componentScores: Map<DailyHealthScoreMetric, Int>): DailyHealthOverallCoverageResult {
        // Shares the metric filtering and clamping of the overall method so both report the same
        // component scores and weight.
        val validInput = componentScores.filterKeys { it in OVERALL_WEIGHTS }
        val validComponentScores = validInput.mapKeys { (metric, _) -> metric.rawValue }
            .mapValues { (_, score) -> score.coerceIn(0, 100) }
        return DailyHealthOverallCoverageResult(
            componentScores = validComponentScores,
            missingMetrics = OVERALL_WEIGHTS.keys
                .filter { it !in validInput }
                .map { it.rawValue }
                .sorted(),
            validMetricCount = validInput.size,
            validWeight = validInput.keys.sumOf { OVERALL_WEIGHTS.getValue(it) },
        )
    }

    private fun SleepStageEntity.isSleepingStage(): Boolean = stageType in STAGE_DEEP..STAGE_REM

    /**
     * Awake stages take part too, clipped to the span from the first sleeping start to the last
     * sleeping end. The stages must merge into a single interval covering that span, so a
     * two-minute hole between sleeping stages makes coverage incomplete.
     */
    private fun hasCompleteSleepStageCoverage(stages: List<SleepStageEntity>): Boolean {
        val sleepingStages = stages.filter { it.isSleepingStage() }
        val expectedStart = sleepingStages.minOfOrNull { it.startTime } ?: return false
        val expectedEnd = sleepingStages.maxOfOrNull { it.endTime } ?: return false
        if (expectedEnd <= expectedStart) return false
        val intervals = stages
            .map {
                DailyHealthTimeInterval(
                    start = maxOf(it.startTime, expectedStart),
                    end = minOf(it.endTime, expectedEnd),
                )
            }
            .filter { it.end > it.start }
        val merged = mergeIntervals(intervals, STAGE_COVERAGE_TOLERANCE_MILLIS)
        return merged.size == 1 &&
            merged.first().start <= expectedStart &&
            merged.first().end >= expectedEnd
    }

    /**
     * Intervals are sorted by start and joined when the next one starts within the allowed gap of
     * the current end. For example, with a one-minute gap, 0–10 min and 11–20 min merge into 0–20
     * min, while 0–10 and 12–20 stay separate.
     */
    private fun mergeIntervals(
        intervals: List<DailyHealthTimeInterval>,
        maximumGapMillis: Long,
    ): List<DailyHealthTimeInterval> {
        val sorted = intervals.sortedBy { it.start }
        if (sorted.isEmpty()) return emptyList()
        val merged = mutableListOf<DailyHealthTimeInterval>()
        var current = sorted.first()
        sorted.drop(1).forEach { next ->
            current = if (next.start <= current.end + maximumGapMillis) {
                DailyHealthTimeInterval(current.start, maxOf(current.end, next.end))
            } else {
                merged += current
                next
            }
        }
        merged += current
        return merged
    }

    private data class TimestampedValue<T>(val timestamp: Long, val value: T)

    private data class DirectionalEvent<T>(val direction: Int, val values: List<T>)

    private data class BinaryEvent<T>(val values: List<T>)

    /**
     * Groups consecutive non-zero readings of one direction into runs and keeps runs of at least
     * minimumCount. A reading of direction zero, a change of direction or a gap over the limit
     * closes the current run. For example, lows at 0, 5 and 30 minutes with a 15-minute gap form a
     * run of two, which is discarded when the minimum is three, and then start a new run.
     */
    private fun <T> directionalEvents(
        records: List<TimestampedValue<T>>,
        direction: (T) -> Int,
        minimumCount: Int,
        maximumGapMillis: Long,
    ): List<DirectionalEvent<T>> {
        val events = mutableListOf<DirectionalEvent<T>>()
        var eventDirection = 0
        var current = mutableListOf<TimestampedValue<T>>()
        /**
         * Resets the direction after every flush, so the next reading always starts a fresh run.
         */
        fun flush() {
            if (eventDirection != 0 && current.size >= minimumCount) {
                events += DirectionalEvent(eventDirection, current.map { it.value })
            }
            eventDirection = 0
            current = mutableListOf()
        }
        records.forEach { record ->
            val currentDirection = direction(record.value)
            if (currentDirection == 0) {
                flush()
                return@forEach
            }
            val previous = current.lastOrNull()
            if (previous == null || (currentDirection == eventDirection && record.timestamp - previous.timestamp <= maximumGapMillis)) {
                if (current.isEmpty()) eventDirection = currentDirection
                current += record
            } else {
                flush()
                eventDirection = currentDirection
                current += record
            }
        }
        flush()
        return events
    }

    /**
     * Works like the directional grouping with only one kind of match. A non-matching reading or a
     * gap larger than the limit closes the run, and the reading that broke the gap starts the next
     * one.
     */
    private fun <T> binaryEvents(
        records: List<TimestampedValue<T>>,
        matches: (T) -> Boolean,
        minimumCount: Int,
        maximumGapMillis: Long,
    ): List<BinaryEvent<T>> {
        val events = mutableListOf<BinaryEvent<T>>()
        var current = mutableListOf<TimestampedValue<T>>()
        fun flush() {
            if (current.size >= minimumCount) events += BinaryEvent(current.map { it.value })
            current = mutableListOf()
        }
        records.forEach { record ->
            if (!matches(record.value)) {
                flush()
                return@forEach
            }
            val previous = current.lastOrNull()
            if (previous != null && record.timestamp - previous.timestamp > maximumGapMillis) {
                flush()
            }
            current += record
        }
        flush()
        return events
    }

    /**
     * Requires at least six readings whose earliest and latest timestamps are at least four hours
     * apart. For example, six hourly readings over five hours pass, while ten readings within
     * three hours fail.
     */
    private fun hasVitalCoverage(timestamps: List<Long>): Boolean {
        if (timestamps.size < MINIMUM_VITAL_RECORD_COUNT) return false
        val first = timestamps.minOrNull() ?: return false
        val last = timestamps.maxOrNull() ?: return false
        return last - first >= MINIMUM_VITAL_COVERAGE_MILLIS
    }

    /**
     * Declared as returning Nothing, so callers such as the pressure method type-check without
     * producing a result.
     */
    private fun pending(metric: String): Nothing =
        throw UnsupportedOperationException("V2.7 $metric scoring is not implemented yet")
}
