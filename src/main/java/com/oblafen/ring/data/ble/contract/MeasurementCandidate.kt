/*
 * Wraps each kind of BLE measurement record in one sealed type, so a single value can carry any of
 * nine record kinds along with its MeasurementType tag. Each variant holds one record and fixes
 * its own type, so callers can branch on type or unwrap the record with an exhaustive when over
 * the subtypes.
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

/**
 * Because the interface is sealed, its only implementations are the nested classes here, so a when
 * over them needs no else branch.
 */
sealed interface MeasurementCandidate {
    /**
     * Each variant sets this to a constant, so the tag always matches the wrapped record's class.
     */
    val type: MeasurementType

    /**
     * Equality and hashing come from the data class and depend only on the wrapped record.
     */
    data class HeartRate(val record: BleHeartRateRecord) : MeasurementCandidate {
        override val type: MeasurementType = MeasurementType.HEART_RATE
    }

    data class BloodOxygen(val record: BleBloodOxygenRecord) : MeasurementCandidate {
        override val type: MeasurementType = MeasurementType.BLOOD_OXYGEN
    }

    data class BloodPressure(val record: BleBloodPressureRecord) : MeasurementCandidate {
        override val type: MeasurementType = MeasurementType.BLOOD_PRESSURE
    }

    data class BloodSugar(val record: BleBloodSugarRecord) : MeasurementCandidate {
        override val type: MeasurementType = MeasurementType.BLOOD_SUGAR
    }

    data class Temperature(val record: BleTemperatureRecord) : MeasurementCandidate {
        override val type: MeasurementType = MeasurementType.TEMPERATURE
    }

    data class Hrv(val record: BleHrvRecord) : MeasurementCandidate {
        override val type: MeasurementType = MeasurementType.HRV
    }

    /**
     * This is separate from BloodPressure: it wraps BlePressureRecord and is tagged PRESSURE.
     */
    data class Pressure(val record: BlePressureRecord) : MeasurementCandidate {
        override val type: MeasurementType = MeasurementType.PRESSURE
    }

    data class BloodLipid(val record: BleBloodLipidRecord) : MeasurementCandidate {
        override val type: MeasurementType = MeasurementType.BLOOD_LIPID
    }

    data class UricAcid(val record: BleUricAcidRecord) : MeasurementCandidate {
        override val type: MeasurementType = MeasurementType.URIC_ACID
    }
}
