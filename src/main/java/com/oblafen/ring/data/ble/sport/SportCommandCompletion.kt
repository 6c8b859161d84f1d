/*
 * Pairs a sent command's envelope with the Boolean result the client returned.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.data.ble.command.RingResult

data class SportCommandCompletion(
    val command: SportCommandEnvelope,
    val result: RingResult<Boolean>,
)
