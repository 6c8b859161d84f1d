/*
 * Outcomes of registrationDecision, from registering a fresh account to an identity conflict.
 */
package com.oblafen.ring.domain.auth

enum class RegistrationDecision {
    REGISTER_NEW_ACCOUNT,
    BIND_CURRENT_GUEST,
    RESTORE_GUEST_THEN_BIND,
    IDENTITY_CONFLICT
}
