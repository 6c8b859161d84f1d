/*
 * Holds one Boolean flag per debug data operation, each defaulting to false, so a plain
 * ClearState() starts with every flag off.
 */
package com.oblafen.ring.ui.profile.debug

/**
 * As a data class, a single flag changes through copy(flag = true), which leaves the other flags
 * as they were.
 */
data class ClearState(
    val isClearingSleep: Boolean = false,
    val isClearingSteps: Boolean = false,
    val isClearingHeartRate: Boolean = false,
    val isClearingBloodOxygen: Boolean = false,
    val isClearingBloodPressure: Boolean = false,
    val isClearingHrv: Boolean = false,
    val isClearingTemperature: Boolean = false,
    val isClearingPressure: Boolean = false,
    val isClearingBloodSugar: Boolean = false,
    val isBackfillingBloodSugarStatus: Boolean = false,
    val isRebuildingBloodSugarSummary: Boolean = false,
    val isClearingYesterdayAiAnalysis: Boolean = false,
    val isRegeneratingAiAnalysis: Boolean = false
)
