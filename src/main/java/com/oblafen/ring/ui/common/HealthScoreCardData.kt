package com.oblafen.ring.ui.common

/**
 * score and aiInsight are nullable, so consumers must handle either being absent.
 */
data class HealthScoreCardData(
    val title: String,
    val score: Int?,
    val metrics: List<HealthMetric>,
    val aiInsight: String?
)
