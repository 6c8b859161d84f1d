package com.oblafen.ring.ui.health

/**
 * One point of the blood-oxygen chart.
 */
internal data class BloodOxygenChartPoint(
    val timestamp: Long, // 时间戳
    val spo2: Int, // 血氧度
    val label: String // 血氧度描述
    )
