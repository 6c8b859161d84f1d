package com.oblafen.ring.ui.health

/** 健康页各模块的支持状态，设备能力未加载时默认各模块均支持。 */
data class HealthModuleSupportUiState(
    val capabilityLoaded: Boolean = false,
    val sleep: Boolean = true,
    val activity: Boolean = true,
    val heartRate: Boolean = true,
    val bloodOxygen: Boolean = true,
    val temperature: Boolean = true,
)
