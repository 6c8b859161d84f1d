/*
 * Holds a user id and a device id together as one value.
 */
package com.oblafen.ring.data.ble.sport

data class SportControllerIdentity(
    val userId: Long,
    val deviceId: String,
)
