package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity

/**
 * Holds the five entity lists the AI analysis view model reads together.
 */
internal data class PrimaryHealthData(
    val sleepSessions: List<SleepSessionEntity>,
    val sleepStages: List<SleepStageEntity>,
    val activitySummaries: List<ActivityDailySummaryEntity>,
    val heartRateSummaries: List<HeartRateDailySummaryEntity>,
    val oxygenSummaries: List<BloodOxygenDailySummaryEntity>,
)
