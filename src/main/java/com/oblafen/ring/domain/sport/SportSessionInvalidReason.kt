/*
 * Two reasons a session fails SportSessionValidityPolicy.invalidReason.
 */
package com.oblafen.ring.domain.sport

enum class SportSessionInvalidReason {
    DURATION_BELOW_MINIMUM,
    STEPS_BELOW_MINIMUM
}
