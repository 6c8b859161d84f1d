/*
 * Scores sleep from 0 to 100 by adding four band scores: efficiency up to 20, duration up to 30,
 * deep-sleep share up to 20 and awake episodes up to 30. Both entry points reduce their input to
 * minute totals and an awake count. They then share calculateFromValues, which returns null when
 * the window or sleep time is zero. Percentages are truncated toward zero.
 */
package com.oblafen.ring.domain.model.health

import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.domain.repository.SleepSummary

object SleepScoreCalculator {
    fun calculate(
        summary: SleepSummary?,
        awakeCount: Int = 0
    ): SleepScoreResult? {
        // A missing summary gives no score.
        summary ?: return null
        val deepMinutes = summary.deepMinutes.coerceAtLeast(0)
        val lightMinutes = summary.lightMinutes.coerceAtLeast(0)
        val remMinutes = summary.remMinutes.coerceAtLeast(0)
        val actualSleepMinutes = (deepMinutes + lightMinutes + remMinutes)
        // Raising the window to at least the stage total keeps efficiency at or below 100; a total
        // of 400 with stages summing to 420 gives a window of 420 and efficiency 100.
        val safeSleepWindowMinutes = summary.totalMinutes.coerceAtLeast(actualSleepMinutes)
        return calculateFromValues(
            totalSleepWindowMinutes = safeSleepWindowMinutes,
            actualSleepMinutes = actualSleepMinutes,
            deepMinutes = deepMinutes,
            lightMinutes = lightMinutes,
            remMinutes = remMinutes,
            awakeCount = awakeCount
        )
    }

    fun calculate(
        sessions: List<SleepSessionEntity>,
        stages: List<SleepStageEntity> = emptyList()
    ): SleepScoreResult? {
        if (sessions.isEmpty()) return null
        // Zero-length or reversed sessions are dropped; if none remain, there is no score.
        val validSessions = sessions.filter { it.endTime > it.startTime }
        if (validSessions.isEmpty()) return null

        // Each session's length is truncated to whole minutes, so 90 seconds counts as 1. The
        // floor of 1 means a null result here comes only from zero stage minutes.
        val totalSleepWindowMinutes = validSessions.sumOf {
            ((it.endTime - it.startTime) / 60_000L).toInt().coerceAtLeast(0)
        }.coerceAtLeast(1)
        val deepMinutes = validSessions.sumOf { it.deepMinutes }.coerceAtLeast(0)
        val lightMinutes = validSessions.sumOf { it.lightMinutes }.coerceAtLeast(0)
        val remMinutes = validSessions.sumOf { it.remMinutes }.coerceAtLeast(0)
        val actualSleepMinutes = (deepMinutes + lightMinutes + remMinutes).coerceAtLeast(0)
        // Only stages touching a valid session are counted, and the touch test includes shared end
        // points.
        val awakeCount = countAwakeEpisodes(stages, validSessions)
        return calculateFromValues(
            totalSleepWindowMinutes = totalSleepWindowMinutes,
            actualSleepMinutes = actualSleepMinutes,
            deepMinutes = deepMinutes,
            lightMinutes = lightMinutes,
            remMinutes = remMinutes,
            awakeCount = awakeCount
        )
    }

    private fun calculateFromValues(
        totalSleepWindowMinutes: Int,
        actualSleepMinutes: Int,
        deepMinutes: Int,
        lightMinutes: Int,
        remMinutes: Int,
        awakeCount: Int
    ): SleepScoreResult? {
        if (totalSleepWindowMinutes <= 0 || actualSleepMinutes <= 0) return null
        val efficiency = safePercent(actualSleepMinutes, totalSleepWindowMinutes)
        val deepPercent = safePercent(deepMinutes, actualSleepMinutes)
        val lightPercent = safePercent(lightMinutes, actualSleepMinutes)
        val remPercent = safePercent(remMinutes, actualSleepMinutes)
        val efficiencyScore = scoreEfficiency(efficiency)
        val durationScore = scoreActualSleepDuration(actualSleepMinutes)
        val deepSleepScore = scoreDeepSleepRatio(deepPercent)
        val awakeScore = scoreAwakeCount(awakeCount)
        // Example: window 480, sleep 450, deep 100, awake 2 gives efficiency 93 for 20, duration
        // for 30, deep 22% for 10 and awake for 20, so the total is 80.
        val totalScore = (efficiencyScore + durationScore + deepSleepScore + awakeScore)
            .coerceIn(0, 100)
        return SleepScoreResult(
            score = totalScore,
            totalSleepWindowMinutes = totalSleepWindowMinutes,
            actualSleepMinutes = actualSleepMinutes,
            sleepEfficiencyPercent = efficiency,
            deepSleepPercent = deepPercent,
            lightSleepPercent = lightPercent,
            remSleepPercent = remPercent,
            awakeCount = awakeCount,
            efficiencyScore = efficiencyScore,
            durationScore = durationScore,
            deepSleepScore = deepSleepScore,
            awakeScore = awakeScore
        )
    }

    // Stage type 3 is an awake stage; only stages overlapping a session count.
    private fun countAwakeEpisodes(
        stages: List<SleepStageEntity>,
        sessions: List<SleepSessionEntity>
    ): Int = stages
        .asSequence()
        .filter { it.stageType == 3 }
        .filter { stage ->
            sessions.any { session ->
                stage.endTime >= session.startTime && stage.startTime <= session.endTime
            }
        }
        .count()

    /**
     * Truncates rather than rounds; 2 of 3 gives 66.
     */
    private fun safePercent(part: Int, total: Int): Int {
        if (total <= 0) return 0
        return ((part.toDouble() / total.toDouble()) * 100.0).toInt()
    }

    private fun scoreEfficiency(efficiencyPercent: Int): Int = when {
        efficiencyPercent >= 85 -> 20
        efficiencyPercent >= 75 -> 15
        efficiencyPercent >= 65 -> 10
        else -> 5
    }

    private fun scoreActualSleepDuration(actualSleepMinutes: Int): Int = when {
        // Strictly greater, so exactly 420 minutes scores 20.
        actualSleepMinutes > 420 -> 30
        actualSleepMinutes >= 360 -> 20
        actualSleepMinutes >= 300 -> 10
        else -> 5
    }

    private fun scoreAwakeCount(awakeCount: Int): Int = when {
        // Zero or one episode gets the full 30; five or more gets 5.
        awakeCount <= 1 -> 30
        awakeCount <= 3 -> 20
        awakeCount <= 4 -> 10
        else -> 5
    }

    private fun scoreDeepSleepRatio(deepSleepPercent: Int): Int = when {
        // A share above 60 falls to the else branch and scores 15, the same as 30 to 39.
        deepSleepPercent in 40..60 -> 20
        deepSleepPercent in 30..39 -> 15
        deepSleepPercent in 20..29 -> 10
        deepSleepPercent < 20 -> 5
        else -> 15
    }
}
