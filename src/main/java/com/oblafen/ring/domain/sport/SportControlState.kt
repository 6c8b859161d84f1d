/*
 * Five control phases stored as a session's controlState; isActive excludes STOPPED.
 */
package com.oblafen.ring.domain.sport

enum class SportControlState {
    INITIAL,
    RUNNING,
    STOPPING,
    STOPPED,
    UNKNOWN
}
