/*
 * States of the authentication flow, including guest and registered sessions and an unavailable
 * state.
 */
package com.oblafen.ring.domain.auth

enum class AuthFlowState {
    CHECKING,
    UNAUTHENTICATED,
    AUTHENTICATING,
    GUEST,
    REGISTERED,
    UNAVAILABLE,
}
