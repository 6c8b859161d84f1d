package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportSessionValidityPolicy
import com.oblafen.ring.domain.sport.shouldShowSportSessionInHistory

/**
 * True only when generation, attempt id and command type all match; a null attempt id or type
 * matches only null.
 */
private fun SportSessionEntity.matchesCommand(
    commandGeneration: Int,
    attemptId: String?,
    commandType: String?,
): Boolean = this.commandGeneration == commandGeneration &&
    inFlightAttemptId == attemptId &&
    inFlightCommandType == commandType

private fun SportSessionEntity.clearCommandEnvelope(
    stateVersion: Int,
    updatedAt: Long,
): SportSessionEntity = copy(
    inFlightAttemptId = null,
    inFlightCommandType = null,
    inFlightCommandSentAt = null,
    inFlightWriteCompletedAt = null,
    inFlightCommandOutcome = null,
    inFlightCommandCompletedAt = null,
    updatedAt = updatedAt,
    stateVersion = stateVersion,
)

// Applies the recorded outcome of an in-flight start/pause/resume command before the session is stopped.
private fun SportSessionEntity.foldPersistedCommandOutcomeBeforeStop(
    observedAt: Long,
): SportSessionEntity {
    val commandType = inFlightCommandType
    val outcome = inFlightCommandOutcome
    // Without a recorded completion time, the session's last update time stands in.
    val completedAt = inFlightCommandCompletedAt ?: updatedAt
    return when (commandType) {
        "start" -> when (outcome) {
            "success" -> copy(
                lastExplicitStartResult = "success",
                startFailureReason = null,
                startSucceededAt = startSucceededAt ?: completedAt,
            )

            "explicit_failure" -> copy(lastExplicitStartResult = "failed")

            else -> if (inFlightCommandSentAt != null) {
                // The start was sent but no success or failure was recorded, so the result is
                // unknown; an earlier unknown time is kept.
                copy(
                    lastExplicitStartResult = "unknown",
                    startOutcomeUnknownAt = startOutcomeUnknownAt ?: observedAt,
                )
            } else {
                // The start was never sent, so there is no outcome to apply.
                this
            }
        }

        "pause",
        "resume",
        -> {
            val desired = commandType == "pause"
            // True when pauseDesired no longer matches what this command requested.
            val changed = pauseDesired != desired
            // On explicit failure, a desire that differs from this command is kept; one that
            // matches it rolls back to the confirmed state.
            when (outcome) {
                "success" -> copy(pauseConfirmed = desired)

                "explicit_failure" -> copy(
                    pauseDesired = if (changed) pauseDesired else pauseConfirmed,
                )

                else -> this
            }
        }

        else -> this
    }
}

private fun summarizeSportAtStop(
    session: SportSessionEntity,
    samples: List<SportRealtimeSampleEntity>,
    stopRequestedAt: Long,
): SportStopSnapshot {
    // Elapsed milliseconds are clamped at zero, then truncated: 61,999 ms gives 61 s.
    val durationSeconds = ((stopRequestedAt - session.startTime).coerceAtLeast(0L) / 1_000L).toInt()
    val safeDuration = SportSessionValidityPolicy.activeDurationSeconds(
        samples.mapNotNull { it.recordTimeEnd }.maxOrNull(),
        durationSeconds,
    )
    // For each counter, the largest raw end reading wins. Deltas are summed only when no sample
    // carries one.
    return SportStopSnapshot(
        durationSeconds = safeDuration,
        steps = samples.mapNotNull { it.rawStepEnd }.maxOrNull() ?: samples.sumOf { it.stepDelta },
        calories = samples.mapNotNull { it.rawCalorieEnd }.maxOrNull()
            ?: samples.sumOf { it.calorieDelta },
        distance = samples.mapNotNull { it.rawDistanceEnd }.maxOrNull()
            ?: samples.sumOf { it.distanceDelta },
        heartRate = summarizeHeartRate(samples),
    )
}

private fun SportSessionEntity.toPersistedStopSnapshot(): SportStopSnapshot =
    SportStopSnapshot(
        durationSeconds = durationSeconds,
        steps = steps,
        calories = caloriesKcal,
        distance = distanceMeters,
        heartRate = SportHeartRateSummary(avgHeartRate, minHeartRate, maxHeartRate),
    )

private fun SportSessionEntity.isVisibleInHistory(): Boolean {
    // The SDK type is used only when the stored value yields no type.
    val type = AppSportType.fromDbValue(sportType) ?: AppSportType.fromSdkType(sdkSportType)
    return shouldShowSportSessionInHistory(status, controlState, type, durationSeconds, steps)
}

/**
 * Keeps previousEnd unless current is lower: (500, 800) gives 500, (500, 20) gives 20, (null, 800)
 * gives 800, (500, null) gives 500.
 */
internal fun carriedBucketStart(
    previousEnd: Int?,
    current: Int?,
): Int? {
    if (current == null) return previousEnd
    if (previousEnd != null && current < previousEnd) return current
    return previousEnd ?: current
}

// The average is weighted by each sample's count; min and max ignore non-positive readings.
internal fun summarizeHeartRate(
    samples: List<SportRealtimeSampleEntity>,
): SportHeartRateSummary {
    val weightedSamples = samples.mapNotNull { sample ->
        val average = sample.heartRateAvg?.takeIf { it > 0 } ?: return@mapNotNull null
        val count = sample.sampleCount.takeIf { it > 0 } ?: return@mapNotNull null
        average to count
    }
    // Long sums avoid Int overflow. Averages 100×3 and 130×1 give 430 / 4 = 107, truncated.
    val totalWeight = weightedSamples.sumOf { (_, count) -> count.toLong() }
    val weightedAverage = if (totalWeight > 0L) {
        (weightedSamples.sumOf { (average, count) -> average.toLong() * count } / totalWeight).toInt()
    } else {
        null
    }
    return SportHeartRateSummary(
        average = weightedAverage,
        minimum = samples.mapNotNull { it.heartRateMin }.filter { it > 0 }.minOrNull(),
        maximum = samples.mapNotNull { it.heartRateMax }.filter { it > 0 }.maxOrNull(),
    )
}

/**
 * "timeout" and "stop_sent_background" count as successful stops alongside "success".
 */
internal fun String.isSuccessfulSportStop(): Boolean =
    this == "success" ||
        this == "timeout" ||
        this == "stop_sent_background"
