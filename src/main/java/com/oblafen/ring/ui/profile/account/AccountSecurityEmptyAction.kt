package com.oblafen.ring.ui.profile.account

/** Default callback that does nothing. */
internal object AccountSecurityEmptyAction : () -> Unit {
    /**
     * Does nothing on purpose; usable wherever a callback is required but no action is wanted.
     */
    override fun invoke() = Unit
}
