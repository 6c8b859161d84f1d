/*
 * Describes one ring measurement as a closed set of states: Idle, Measuring, one result state per
 * measurement kind, or Failed. Measuring and Failed name the MeasurementType involved, while each
 * result state carries only its typed BLE record. Because the interface is sealed, a `when` over
 * it can be exhaustive.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.data.ble.model.BleBloodLipidRecord
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleBloodSugarRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BleHrvRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleTemperatureRecord
import com.oblafen.ring.data.ble.model.BleUricAcidRecord

sealed interface MeasurementState {
    data object Idle : MeasurementState
    /**
     * Only type is required: progress and candidate default to null, and wearContact defaults to a
     * fresh WearContactState.
     */
    data class Measuring(
        val type: MeasurementType,
        val progress: Int? = null,
        val wearContact: WearContactState = WearContactState(),
        val candidate: MeasurementCandidate? = null,
    ) : MeasurementState
    /**
     * Each of the nine result states wraps exactly one record class, matching one MeasurementType
     * value each.
     */
    data class HeartRateResult(val record: BleHeartRateRecord) : MeasurementState
    data class BloodOxygenResult(val record: BleBloodOxygenRecord) : MeasurementState
    data class BloodPressureResult(val record: BleBloodPressureRecord) : MeasurementState
    data class HrvResult(val record: BleHrvRecord) : MeasurementState
    data class TemperatureResult(val record: BleTemperatureRecord) : MeasurementState
    data class BloodSugarResult(val record: BleBloodSugarRecord) : MeasurementState
    data class PressureResult(val record: BlePressureRecord) : MeasurementState
    data class BloodLipidResult(val record: BleBloodLipidRecord) : MeasurementState
    data class UricAcidResult(val record: BleUricAcidRecord) : MeasurementState
    /**
     * When no reason is passed, reason defaults to COMMAND.
     */
    data class Failed(
        val type: MeasurementType,
        val error: String,
        val reason: MeasurementFailureReason = MeasurementFailureReason.COMMAND,
    ) : MeasurementState
}
