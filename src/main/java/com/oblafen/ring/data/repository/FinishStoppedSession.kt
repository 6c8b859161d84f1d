/*
 * Moves a stopping session into a terminal status once its stop has succeeded, monitoring is
 * confirmed quiet and realtime is released. It computes final totals from stored values or
 * realtime samples and may downgrade a completed result to INVALID under the validity policy. It
 * writes and returns the terminal row, or returns null without writing when any precondition
 * fails.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportSessionStatus
import com.oblafen.ring.domain.sport.SportSessionValidityPolicy

internal suspend fun finishStoppedSession(
    repo: SportRepositoryImpl,
    sessionId: String,
    requestedStatus: SportSessionStatus,
    expectedVersion: Int,
    finishedAt: Long,
): SportSessionEntity? {
    // Each stop milestone must be present; any missing timestamp returns null.
    val latest = repo.db.sportSessionDao().getById(sessionId) ?: return null
    val stopRequestedAt = latest.stopRequestedAt ?: return null
    val stopSucceededAt = latest.stopSucceededAt ?: return null
    val quietConfirmedAt = latest.monitoringQuietConfirmedAt ?: return null
    val releasedAt = latest.sportRealtimeReleasedAt ?: return null
    // finishedAt may not precede the latest milestone. For example, success at 100, quiet at 140
    // and release at 120 require finishedAt of at least 140.
    if (
        requestedStatus !in SportRepositoryImpl.TERMINAL_STATUSES ||
        latest.stateVersion != expectedVersion ||
        latest.status != "active" ||
        latest.controlState != "stopping" ||
        finishedAt < maxOf(stopSucceededAt, quietConfirmedAt, releasedAt)
    ) return null
    // When endTime already equals stopRequestedAt, the stored totals are reused. Otherwise, the
    // realtime samples are summarized up to stopRequestedAt.
    val snapshot = if (latest.endTime == stopRequestedAt) {
        latest.toPersistedStopSnapshot()
    } else {
        val rows = repo.db.sportRealtimeSampleDao().getBySession(sessionId)
        summarizeSportAtStop(latest, rows, stopRequestedAt)
    }
    // Only COMPLETED is validated, using the type from the database value or else the SDK code. If
    // neither type resolves, the check is skipped.
    val invalidReason = if (requestedStatus == SportSessionStatus.COMPLETED) {
        (AppSportType.fromDbValue(latest.sportType) ?: AppSportType.fromSdkType(latest.sdkSportType))?.let {
            SportSessionValidityPolicy.invalidReason(
                sportType = it,
                durationSeconds = snapshot.durationSeconds,
                steps = snapshot.steps,
            )
        }
    } else {
        null
    }
    val status = if (invalidReason != null) SportSessionStatus.INVALID else requestedStatus
    // The row ends at stopRequestedAt, not finishedAt, and resets uploadStatus to 0. When the
    // session is invalid, the policy message replaces stopErrorMessage.
    val terminal = latest.clearCommandEnvelope(
        stateVersion = latest.stateVersion + 1,
        updatedAt = finishedAt,
    ).copy(
        endTime = stopRequestedAt,
        durationSeconds = snapshot.durationSeconds,
        steps = snapshot.steps,
        distanceMeters = snapshot.distance,
        caloriesKcal = snapshot.calories,
        avgHeartRate = snapshot.heartRate.average,
        minHeartRate = snapshot.heartRate.minimum,
        maxHeartRate = snapshot.heartRate.maximum,
        status = status.name.lowercase(),
        uploadStatus = 0,
        controlState = "stopped",
        stoppedAt = finishedAt,
        stopErrorMessage = invalidReason?.let { SportSessionValidityPolicy.message(it) } ?: latest.stopErrorMessage,
    )
    repo.db.sportSessionDao().upsert(terminal)
    return terminal
}
