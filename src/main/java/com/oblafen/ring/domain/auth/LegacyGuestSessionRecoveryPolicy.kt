/*
 * Returns true only for a guest with no cloud session who has not explicitly logged out; a guest
 * with onboarding unfinished and a null or blank server id is also excluded.
 */
package com.oblafen.ring.domain.auth

import com.oblafen.ring.domain.user.UserAccount

object LegacyGuestSessionRecoveryPolicy {
    fun shouldRecover(
        user: UserAccount?,
        onboardingCompleted: Boolean,
        hasCloudSession: Boolean,
        explicitlyLoggedOut: Boolean = false
    ): Boolean {
        if (explicitlyLoggedOut || user == null || !user.isGuest) return false
        if (!onboardingCompleted && user.serverUserId.isNullOrBlank()) return false
        return !hasCloudSession
    }
}
