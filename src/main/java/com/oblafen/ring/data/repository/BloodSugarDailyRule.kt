package com.oblafen.ring.data.repository

/**
 * 全天血糖日总结规则。
 *
 * - 判断数据够不够
 * - 统计高低、夜间、持续性、波动等核心事实
 */
data class BloodSugarDailyRule(
    val minimumValidCount: Int = 3,
    val minimumValidHours: Int = 6,
    val stableNormalRatio: Float = 0.90f,
    val attentionNormalRatio: Float = 0.70f,
    val abnormalHighRatio: Float = 0.30f,
    val abnormalLowRatio: Float = 0.20f,
    val nightStartHour: Int = 22,
    val nightEndHour: Int = 6,
    val maxGapMultiplier: Float = 1.5f,
    val continuousHighCount: Int = 2,
    val continuousLowCount: Int = 2,
    val nightLowTrendCount: Int = 2,
    val fluctuationNoneMaxRatio: Float = 0.10f,
    val fluctuationMildMaxRatio: Float = 0.30f,
    val fluctuationModerateMaxRatio: Float = 0.50f,
)
