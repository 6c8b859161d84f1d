/*
 * Seven lifecycle outcomes of a session; ACTIVE feeds SportSession.isActive.
 */
package com.oblafen.ring.domain.sport

enum class SportSessionStatus {
    ACTIVE,
    COMPLETED,
    INTERRUPTED,
    FAILED,
    INVALID,
    ABANDONED,
    UNKNOWN
}
