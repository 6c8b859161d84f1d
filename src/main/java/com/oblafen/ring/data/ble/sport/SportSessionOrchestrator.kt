package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.local.entity.SportSessionEntity

internal const val SPORT_STOP_OBSERVATION_LIMIT_MILLIS = 10_000L

internal const val SPORT_STOP_QUIET_WINDOW_MILLIS = 5_000L

private const val STOP_ROUND_FOREGROUND_COOLDOWN_MILLIS = 30_000L

/**
 * Reconcile only when not already "stopping" and monitoring quiet has not been confirmed.
 */
internal fun shouldReconcileRealtimeBeforeStopFinalization(
    controlState: String?,
    monitoringQuietConfirmed: Boolean,
): Boolean = controlState != "stopping" && !monitoringQuietConfirmed

/**
 * Lists are compared in order, so reordering counts as a change; heartbeat fields are ignored.
 */
internal fun hasSameSportOrchestrationState(
    previous: List<SportSessionEntity>,
    current: List<SportSessionEntity>,
): Boolean = previous.map(SportSessionEntity::withoutHeartbeatNoise) ==
    current.map(SportSessionEntity::withoutHeartbeatNoise)

// Clears the fields that heartbeats update so they don't count as a state change.
private fun SportSessionEntity.withoutHeartbeatNoise(): SportSessionEntity =
    copy(lastHeartbeatAt = 0L, lastHeartbeatMessage = null)

/**
 * Only this exact marker abandons the session; null gives false.
 */
internal fun shouldAbandonSportAfterStop(stopErrorMessage: String?): Boolean =
    stopErrorMessage == "discard_after_stop"

internal fun shouldRequestSportReconnect(
    activeSport: Boolean,
    reason: SportSessionWakeReason,
): Boolean = when {
    !activeSport -> false
    reason == SportSessionWakeReason.APP_STARTED ||
        reason == SportSessionWakeReason.BLE_DISCONNECTED ||
        reason == SportSessionWakeReason.APP_FOREGROUND ||
        reason == SportSessionWakeReason.SPORT_SCREEN_VISIBLE -> true
    else -> false
}

/**
 * E.g. observation 12_000 with quiet 3_000 retries; quiet 5_000 does not, since the quiet window
 * has elapsed.
 */
internal fun shouldRetryStopAfterObservationTimeout(
    observationMillis: Long,
    quietMillis: Long,
): Boolean =
    observationMillis >= SPORT_STOP_OBSERVATION_LIMIT_MILLIS &&
        !hasSportStopQuietWindowElapsed(quietMillis)

internal fun shouldBeginNextStopRound(
    reason: SportSessionWakeReason,
    elapsedSinceExhaustedMillis: Long,
): Boolean = when (reason) {
    SportSessionWakeReason.APP_STARTED,
    SportSessionWakeReason.BLE_CONNECTED,
    SportSessionWakeReason.STOP_REQUESTED -> true
    // Foreground starts a new round only after the 30 s cooldown: 29_999 gives false, 30_000 true.
    SportSessionWakeReason.APP_FOREGROUND ->
        elapsedSinceExhaustedMillis >= STOP_ROUND_FOREGROUND_COOLDOWN_MILLIS
    else -> false
}

/**
 * Disconnection and a timeout with stateUncertain give "unknown"; a false result and other
 * failures give "explicit_failure".
 */
internal fun sportCommandOutcome(result: RingResult<Boolean>): String = when (result) {
    is RingResult.Success -> if (result.data) "success" else "explicit_failure"
    is RingResult.Timeout -> if (result.stateUncertain) "unknown" else "explicit_failure"
    RingResult.Disconnected -> "unknown"
    else -> "explicit_failure"
}

internal fun sportStopCommandOutcome(result: RingResult<Boolean>): String = sportCommandOutcome(result)

/**
 * The bound is inclusive: exactly 5_000 ms counts as elapsed.
 */
internal fun hasSportStopQuietWindowElapsed(quietMillis: Long): Boolean =
    quietMillis >= SPORT_STOP_QUIET_WINDOW_MILLIS
