package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.domain.repository.HeartRateSummary
import com.oblafen.ring.domain.repository.StepSummary

/** 健康页加载结果的缓存。 */
data class HealthScreenCache(
    val queryKey: String,
    val healthData: HealthDataBundle = HealthDataBundle(),
    val sleepSessions: List<SleepSessionEntity> = emptyList(),
    val stepSummary: StepSummary? = null,
    val heartRateSummary: HeartRateSummary? = null,
)
