/*
 * Holds six optional timestamps for one session's stop progress: retries, stop success, monitoring
 * quiet and realtime release.
 */
package com.oblafen.ring.data.ble.sport

data class SportSessionDeadlineState(
    val nextStopRetryAt: Long? = null,
    val stopSucceededAt: Long? = null,
    val lastMonitoringModeAt: Long? = null,
    val stopRoundExhaustedAt: Long? = null,
    val monitoringQuietConfirmedAt: Long? = null,
    val sportRealtimeReleasedAt: Long? = null,
)
