/*
 * Root screens that AppAuthGate.destination chooses between.
 */
package com.oblafen.ring.domain.auth

enum class AppRootDestination {
    AUTH,
    ONBOARDING,
    HOME,
}
