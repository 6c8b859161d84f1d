/*
 * Lists nine runtime phases of a workout, from IDLE to STOPPING.
 */
package com.oblafen.ring.domain.sport

enum class SportRuntimeState {
    IDLE,
    COUNTDOWN,
    STARTING,
    RUNNING,
    PAUSING,
    PAUSED,
    RESUMING,
    RECONNECTING,
    STOPPING
}
