/*
 * Thin suspend wrapper that passes sleep sessions and stages unchanged to
 * SleepScoreCalculator.calculate and returns its nullable score result.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.domain.model.health.SleepScoreCalculator
import com.oblafen.ring.domain.model.health.SleepScoreResult

internal suspend fun combineSleepScore(
    sessions: List<SleepSessionEntity>,
    stages: List<SleepStageEntity>
): SleepScoreResult? = SleepScoreCalculator.calculate(sessions, stages)
