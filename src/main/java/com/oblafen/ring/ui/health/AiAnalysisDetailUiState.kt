/*
 * Gathers what the AI analysis detail page shows for one report date: whether the page is usable,
 * the date as a key and as display text, the summary, module support, and one state per health
 * metric.
 */
package com.oblafen.ring.ui.health

/**
 * Every field has a default, so calling the constructor with no arguments gives a state with
 * isReady false and each section in its own default state.
 */
data class AiAnalysisDetailUiState(
    val isReady: Boolean = false, // 页面是否可用
    val reportDateKey: String = "", // AI报告日期键
    val displayDate: String = "", // AI报告日期
    val healthSummary: HealthSummaryUiState = HealthSummaryUiState(), // 总结数据
    val moduleSupport: HealthModuleSupportUiState = HealthModuleSupportUiState(), // 模块支持状态
    val sleep: SleepAnalysisUiState = SleepAnalysisUiState(), // 睡眠数据
    val activity: ActivityAnalysisUiState = ActivityAnalysisUiState(), // 活动数据
    val heartRate: HeartRateAnalysisUiState = HeartRateAnalysisUiState(), // 心率数据
    val bloodOxygen: BloodOxygenAnalysisUiState = BloodOxygenAnalysisUiState(), // 血氧数据
    val temperature: TemperatureAnalysisUiState = TemperatureAnalysisUiState(), // 温度数据
)
