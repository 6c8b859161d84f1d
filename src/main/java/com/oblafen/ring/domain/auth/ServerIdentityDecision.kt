/*
 * Result of comparing a user id from a response with the expected one.
 */
package com.oblafen.ring.domain.auth

enum class ServerIdentityDecision {
    ACCEPT,
    IDENTITY_CONFLICT
}
