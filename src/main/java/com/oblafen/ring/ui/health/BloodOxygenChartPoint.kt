package com.oblafen.ring.ui.health

/**
 * Private top-level class, so only code in this file can see it.
 */
private data class BloodOxygenChartPoint(
    val timestamp: Long, // 时间戳
    val spo2: Int, // 血氧度
    val label: String // 血氧度描述
    )
