/*
 * Target state that SportRealtimeChannelCoordinator.reconcile drives the realtime channel toward.
 */
package com.oblafen.ring.data.ble.sport

internal enum class SportRealtimeDesiredState {
    IDLE,
    ON_REQUIRED,
    OFF_REQUIRED,
}
