/*
 * Carries one health-settings change, with goals and the measurement interval in the units their
 * names state.
 */
package com.oblafen.ring.data.cloud

data class HealthSettingsUpdate(
    val serverDeviceId: String?,
    val stepGoal: Long,
    val sleepGoalMinutes: Long,
    val measureIntervalMinutes: Long,
    val wristLeft: Boolean,
    val updatedAt: Long,
)
