/*
 * Decides from raw lowercase strings whether a session appears in history: "invalid" never does,
 * and an active session that is stopping shows only when its type is null or it passes the
 * validity check.
 */
package com.oblafen.ring.domain.sport

fun shouldShowSportSessionInHistory(
    status: String,
    controlState: String,
    sportType: AppSportType?,
    durationSeconds: Int,
    steps: Int,
): Boolean =
    when {
        status == "invalid" -> false
        status == "active" && controlState == "stopping" ->
            sportType == null || SportSessionValidityPolicy.invalidReason(
                sportType = sportType,
                durationSeconds = durationSeconds,
                steps = steps
            ) == null
        else -> true
    }
