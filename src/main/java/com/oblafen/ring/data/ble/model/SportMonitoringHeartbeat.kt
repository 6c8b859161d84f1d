/*
 * Carries a heartbeat's data type and source, timestamped at construction by default.
 */
package com.oblafen.ring.data.ble.model

data class SportMonitoringHeartbeat(
    val dataType: Int,
    val source: String,
    val receivedAt: Long = System.currentTimeMillis()
)
