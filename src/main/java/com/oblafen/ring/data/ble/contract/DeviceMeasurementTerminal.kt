package com.oblafen.ring.data.ble.contract

/**
 * Typed SDK terminal payload for `dataType=1038`.
 *
 * `datas[0]` holds the measurement type, `datas[1]` the measurement result.
 */
data class DeviceMeasurementTerminal(
    val sdkMeasurementType: Int,
    val resultCode: Int,
    val outcome: DeviceMeasurementOutcome,
)
