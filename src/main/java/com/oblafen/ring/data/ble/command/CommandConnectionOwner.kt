/*
 * Identifies a connection's owner by an optional user id plus a device id.
 */
package com.oblafen.ring.data.ble.command

data class CommandConnectionOwner(
    val userId: Long?,
    val deviceId: String
)
