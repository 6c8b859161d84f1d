/*
 * Lists nine measurement kinds, each paired with one MeasurementState result.
 */
package com.oblafen.ring.data.ble.contract

enum class MeasurementType {
    HEART_RATE,
    BLOOD_OXYGEN,
    BLOOD_PRESSURE,
    HRV,
    TEMPERATURE,
    BLOOD_SUGAR,
    PRESSURE,
    BLOOD_LIPID,
    URIC_ACID,
}
