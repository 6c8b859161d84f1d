/*
 * Ways a stop request can end; NONE is the default.
 */
package com.oblafen.ring.data.ble.contract

enum class EcgStopAckStatus {
    NONE, STOPPING, ACK_SUCCESS, ACK_FAILED, ACK_TIMEOUT,
    DISCONNECTED, CANCELLED, BUSY, LOCAL_FORCED
}
