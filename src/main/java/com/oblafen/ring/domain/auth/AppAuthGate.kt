/*
 * Picks the root screen from the auth gate decision and whether onboarding is done.
 */
package com.oblafen.ring.domain.auth

object AppAuthGate {
    fun destination(
        gateDecision: AuthGateDecision,
        onboardingCompleted: Boolean,
        allowLocalGuestFallback: Boolean = false,
    ): AppRootDestination {
        // With fallback allowed, SHOW_LOGIN is treated like the enter decisions and routes on
        // onboarding alone.
        if (gateDecision == AuthGateDecision.SHOW_LOGIN && !allowLocalGuestFallback) {
            return AppRootDestination.AUTH
        }
        return if (onboardingCompleted) {
            AppRootDestination.HOME
        } else {
            AppRootDestination.ONBOARDING
        }
    }
}
