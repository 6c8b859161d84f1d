/*
 * Snapshot of one workout: identity, timing, totals, optional heart-rate range and control flags;
 * sportType may be null while sdkSportType keeps the raw integer code.
 */
package com.oblafen.ring.domain.sport

data class SportSession(
    val sessionId: String,
    val userId: Long,
    val deviceId: String,
    val sportType: AppSportType?,
    val sdkSportType: Int,
    val startTimeMillis: Long,
    val endTimeMillis: Long?,
    val durationSeconds: Int,
    val steps: Int,
    val distanceMeters: Int,
    val caloriesKcal: Int,
    val avgHeartRate: Int?,
    val minHeartRate: Int?,
    val maxHeartRate: Int?,
    val status: SportSessionStatus,
    val controlState: SportControlState,
    val pauseDesired: Boolean,
    val pauseConfirmed: Boolean,
    val stateVersion: Int
) {
    /**
     * A session with status ACTIVE and controlState STOPPING still counts as active; only STOPPED
     * ends it.
     */
    val isActive: Boolean
        get() = status == SportSessionStatus.ACTIVE && controlState != SportControlState.STOPPED
}
