package com.oblafen.ring.data.ble.contract

/**
 * Terminal outcome of one device measurement attempt.
 */
enum class DeviceMeasurementOutcome {
    SUCCESS,
    FAILED,
    /**
     * The parser maps every result code other than 1 or 2 here.
     */
    CANCELLED,
}
