/*
 * Holds a snapshot of one ECG session: status, vitals, recent and total sample counts, stop
 * acknowledgement and timing. Every field has a default, so EcgMeasurementState() is idle and
 * empty.
 */
package com.oblafen.ring.data.ble.contract

data class EcgMeasurementState(
    val isMeasuring: Boolean = false,
    val electrodeStatus: EcgElectrodeStatus = EcgElectrodeStatus.UNKNOWN,
    val ppgStatus: EcgPpgStatus = EcgPpgStatus.UNKNOWN,
    val heartRate: Int? = null,
    val sbp: Int? = null,
    val dbp: Int? = null,
    val hrv: Int? = null,
    val rr: Int? = null,
    val rrPulseCount: Long = 0L,
    val rrIntervals: List<Int> = emptyList(),
    val samples: List<Int> = emptyList(),
    val reportSamples: List<Int> = emptyList(),
    val totalSampleCount: Long = 0L,
    val totalReportSampleCount: Long = 0L,
    val aiFedSampleCount: Long = 0L,
    val stopAckStatus: EcgStopAckStatus = EcgStopAckStatus.NONE,
    val error: String? = null,
    val startedAt: Long? = null,
    val stoppedAt: Long? = null,
) {
    /**
     * Counts up to now until stoppedAt is set. Started 10_000 and stopped 12_500 gives 2 seconds
     * (truncated); a negative span gives 0, and no start gives 0.
     */
    val elapsedSeconds: Long
        get() = startedAt?.let {
            (((stoppedAt ?: System.currentTimeMillis()) - it) / 1000L).coerceAtLeast(0L)
        } ?: 0L
}
