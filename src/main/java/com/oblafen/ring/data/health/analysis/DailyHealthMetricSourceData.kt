package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.SleepDailySummaryEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.data.local.entity.UserProfileEntity

/**
 * Loaded source snapshot shared by daily analysis metric contributors.
 */
internal data class DailyHealthMetricSourceData(
    val profile: UserProfileEntity?,
    val capabilities: DailyHealthAnalysisCapabilities = DailyHealthAnalysisCapabilities(),
    val reportDayOverlappingSleepSessions: List<SleepSessionEntity> = emptyList(),
    val sportSessions: List<SportSessionEntity> = emptyList(),
    val sleepSummary: SleepDailySummaryEntity? = null,
    val scoredSleepSessions: List<SleepSessionEntity> = emptyList(),
    val sleepStages: List<SleepStageEntity> = emptyList(),
    val activitySummary: ActivityDailySummaryEntity? = null,
    val heartRateSummary: HeartRateDailySummaryEntity? = null,
    val heartRateRecords: List<HeartRateEntity> = emptyList(),
    val bloodOxygenSummary: BloodOxygenDailySummaryEntity? = null,
    val bloodOxygenRecords: List<BloodOxygenEntity> = emptyList(),
    val temperatureSummary: TemperatureDailySummaryEntity? = null,
    val temperatureRecords: List<TemperatureEntity> = emptyList(),
)
