/*
 * Pairs a daily sleep summary with lists of local sleep session and stage entities.
 */
package com.oblafen.ring.domain.repository

import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity

data class SleepDayDetail(
    val summary: SleepDaySummary,
    val sessions: List<SleepSessionEntity>,
    val stages: List<SleepStageEntity>
)
