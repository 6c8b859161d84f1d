/*
 * Converts a stored sport session row into the domain SportSession by copying the measured values
 * across and turning the stored text codes for sport type, status and control state into enums.
 * Any unrecognised status or control-state text becomes UNKNOWN instead of raising an error.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportControlState
import com.oblafen.ring.domain.sport.SportSession
import com.oblafen.ring.domain.sport.SportSessionStatus

fun SportSessionEntity.toDomainSportSession(): SportSession {
    // The stored sport type text is tried first, and sdkSportType is used only when fromDbValue
    // yields null. Status and control-state matching is exact and case-sensitive, so "Completed"
    // maps to UNKNOWN. The row's localId becomes the domain sessionId.
    return SportSession(
        sessionId = localId,
        userId = userId,
        deviceId = deviceId,
        sportType = AppSportType.fromDbValue(sportType) ?: AppSportType.fromSdkType(sdkSportType),
        sdkSportType = sdkSportType,
        startTimeMillis = startTime,
        endTimeMillis = endTime,
        durationSeconds = durationSeconds,
        steps = steps,
        distanceMeters = distanceMeters,
        caloriesKcal = caloriesKcal,
        avgHeartRate = avgHeartRate,
        minHeartRate = minHeartRate,
        maxHeartRate = maxHeartRate,
        status = when (status) {
            "active" -> SportSessionStatus.ACTIVE
            "completed" -> SportSessionStatus.COMPLETED
            "interrupted" -> SportSessionStatus.INTERRUPTED
            "failed" -> SportSessionStatus.FAILED
            "abandoned" -> SportSessionStatus.ABANDONED
            "invalid" -> SportSessionStatus.INVALID
            else -> SportSessionStatus.UNKNOWN
        },
        controlState = when (controlState) {
            "init" -> SportControlState.INITIAL
            "running" -> SportControlState.RUNNING
            "stopping" -> SportControlState.STOPPING
            "stopped" -> SportControlState.STOPPED
            else -> SportControlState.UNKNOWN
        },
        pauseDesired = pauseDesired,
        pauseConfirmed = pauseConfirmed,
        stateVersion = stateVersion,
    )
}
