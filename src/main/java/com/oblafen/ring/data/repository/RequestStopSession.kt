/*
 * Moves an active sport session into the stopping control state by reading it, summarizing its
 * realtime samples at the stop time and upserting the result. A repeated stop writes nothing for a
 * session that is already stopped, or already stopping without a new discard request. A discard
 * request on a stopping session only adds the discard marker and leaves the first stop snapshot
 * untouched.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.repository.SportStopCompletion

/**
 * 请求停止运动：将会话控制态置为 stopping，并写入停止时刻的统计快照；
 *      discard 只写入停止错误标记，不直接删除 session/samples。
 * @return null=not found or invalid status; SportSessionEntity=success
 */
internal suspend fun SportRepositoryImpl.requestStopSession(
    sessionId: String,
    requestedAt: Long,
    completion: SportStopCompletion,
): SportSessionEntity? {
    // A missing session yields null.
    val existing = db.sportSessionDao().getById(sessionId) ?: return null
    // This is checked before status, so a stopped session is returned even when its status is no
    // longer active.
    if (existing.controlState == "stopped") return existing
    if (existing.status != "active") return null
    // Only DISCARD sets a marker. Any other completion keeps the stored stopErrorMessage.
    val discardMarker = if (completion == SportStopCompletion.DISCARD) "discard_after_stop" else null
    return when {
        existing.controlState == "stopping" -> {
            // A repeated stop returns the stored row unless it newly asks for discard. A
            // non-discard request, or a DISCARD when the marker is already set, writes nothing.
            if (discardMarker == null || existing.stopErrorMessage == discardMarker) {
                existing
            } else {
                // Only the marker, version and updatedAt change, so the snapshot from the first
                // request stays.
                existing.copy(
                    stopErrorMessage = discardMarker,
                    stateVersion = existing.stateVersion + 1,
                    updatedAt = maxOf(existing.updatedAt, requestedAt),
                ).also { updated ->
                    db.sportSessionDao().upsert(updated)
                }
            }
        }
        else -> {
            // A stopRequestedAt that was already recorded wins, which pins endTime and duration to
            // the first request.
            val stopRequestedAt = existing.stopRequestedAt ?: requestedAt
            val samples = db.sportRealtimeSampleDao().getBySession(sessionId)
            // Statistics are measured up to stopRequestedAt and copied into the totals and
            // heart-rate fields below.
            val stopSnapshot = summarizeSportAtStop(existing, samples, stopRequestedAt = stopRequestedAt)
            // Any persisted command outcome is folded in before the stop fields overwrite the
            // session.
            val stoppingSession = existing.foldPersistedCommandOutcomeBeforeStop(requestedAt)
            // nextStopRetryAt equal to requestedAt makes the first stop attempt due at once.
            // updatedAt never moves backwards, and both copy and clearCommandEnvelope use
            // existing.stateVersion + 1, so the version rises by exactly one.
            val stoppingEntity = stoppingSession.copy(
                endTime = stopRequestedAt,
                controlState = "stopping",
                stopRequestedAt = stopRequestedAt,
                nextStopRetryAt = requestedAt,
                durationSeconds = stopSnapshot.durationSeconds,
                steps = stopSnapshot.steps,
                caloriesKcal = stopSnapshot.calories,
                distanceMeters = stopSnapshot.distance,
                avgHeartRate = stopSnapshot.heartRate.average,
                minHeartRate = stopSnapshot.heartRate.minimum,
                maxHeartRate = stopSnapshot.heartRate.maximum,
                stopErrorMessage = discardMarker ?: existing.stopErrorMessage,
                stopRound = existing.stopRound.coerceAtLeast(1),
                stopAttemptInRound = 0,
                stopLastError = null,
                stateVersion = existing.stateVersion + 1,
                updatedAt = maxOf(existing.updatedAt, requestedAt),
            ).clearCommandEnvelope(
                stateVersion = existing.stateVersion + 1,
                updatedAt = maxOf(existing.updatedAt, requestedAt),
            )
            // The stored entity is returned so callers see the new stateVersion.
            db.sportSessionDao().upsert(stoppingEntity)
            stoppingEntity
        }
    }
}
