/*
 * Holds ack results split into acknowledged ids and permanent ids.
 */
package com.oblafen.ring.data.cloud.batch

internal data class SportAckDisposition(
    val ackedIds: List<String>,
    val permanentIds: List<String>
)
