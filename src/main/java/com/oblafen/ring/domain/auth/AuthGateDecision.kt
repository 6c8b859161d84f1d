/*
 * Outcomes of the auth gate; AppAuthGate routes only SHOW_LOGIN to the login screen.
 */
package com.oblafen.ring.domain.auth

enum class AuthGateDecision {
    SHOW_LOGIN,
    ENTER_GUEST,
    ENTER_REGISTERED,
}
