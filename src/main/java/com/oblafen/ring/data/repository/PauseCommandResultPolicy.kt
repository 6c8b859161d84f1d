package com.oblafen.ring.data.repository

/** Resolve one monitor pause action after a ring command outcome is known. */
internal fun resolvePauseCommandState(
    confirmed: Boolean,
    desired: Boolean,
    commandPaused: Boolean,
    outcome: String
): PauseCommandState {
    // Any outcome string other than exactly "success" counts as not applied.
    val applied = outcome == "success"
    val desiredWasChanged = desired != commandPaused
    return PauseCommandState(
        confirmed = if (applied) commandPaused else confirmed,
        desired = if (applied || desiredWasChanged) desired else confirmed
    )
}
