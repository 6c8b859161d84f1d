/*
 * Maps the two spot metric kinds, blood lipid and uric acid, to their BLE MeasurementType values.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.data.ble.contract.MeasurementType

enum class SpotMetricKind(val measurementType: MeasurementType) {
    BLOOD_LIPID(MeasurementType.BLOOD_LIPID),
    URIC_ACID(MeasurementType.URIC_ACID),
}
