/*
 * Holds one health score card: a title, an optional score, metric rows and optional insight text.
 */
package com.oblafen.ring.ui.common

data class HealthScoreCardData(
    val title: String,
    val score: Int?,
    val metrics: List<HealthMetric>,
    val aiInsight: String?
)

/** 评分卡上的一项指标：title 为指标键（sleep / activity / heart_rate），value 为显示值，缺省 "--" */
data class HealthMetric(
    val title: String,
    val value: String
)
