package com.oblafen.ring.ui.health

/**
 * 表示体温趋势图中的单个点。
 *
 * @property timestamp 采样时间戳。
 * @property value 体温值。
 * @property label 点的标签。
 */
internal data class TemperatureChartPoint(
    val timestamp: Long,
    val value: Float,
    val label: String,
)
