/*
 * Enumerates the categories a failed measurement can be reported under.
 */
package com.oblafen.ring.data.ble.contract

enum class MeasurementFailureReason {
    NOT_WORN,
    DEVICE_REJECTED,
    CANCELLED,
    NO_VALID_DATA,
    COMMAND,
}
