/*
 * Separates a malformed MAC, a server denial of the MAC, and every other failure.
 */
package com.oblafen.ring.data.cloud

enum class DeviceAuthorizationFailureReason {
    INVALID_MAC,
    MAC_NOT_AUTHORIZED,
    NETWORK_OR_SERVER
}
