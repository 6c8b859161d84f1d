package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity

/**
 * Private to this file, so only code in PrimaryHealthData.kt can use it; holds five entity lists
 * together.
 */
private data class PrimaryHealthData(
    val sleepSessions: List<SleepSessionEntity>,
    val sleepStages: List<SleepStageEntity>,
    val activitySummaries: List<ActivityDailySummaryEntity>,
    val heartRateSummaries: List<HeartRateDailySummaryEntity>,
    val oxygenSummaries: List<BloodOxygenDailySummaryEntity>,
)
