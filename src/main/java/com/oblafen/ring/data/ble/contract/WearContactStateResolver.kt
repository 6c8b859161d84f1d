/*
 * Turns raw ECG and PPG contact codes into a WearContactState by mapping each code to a per-sensor
 * status, then combining the pair into one overall status stamped with the given time.
 */
package com.oblafen.ring.data.ble.contract

object WearContactStateResolver {
    fun resolve(ecgStatus: Int?, ppgStatus: Int?, updatedAt: Long): WearContactState {
        val ecg = ecgStatus.mapSensorStatus()
        val ppg = ppgStatus.mapSensorStatus()
        // Branch order sets priority: an OFF sensor gives NOT_WORN before any FAULT is checked,
        // and WORN needs both sensors in contact. For example, ecg 0 with ppg 2 gives FAULT, and
        // ecg 0 with a null ppg gives UNKNOWN.
        val status = when {
            ecg == WearSensorContactStatus.OFF || ppg == WearSensorContactStatus.OFF -> WearContactStatus.NOT_WORN
            ecg == WearSensorContactStatus.FAULT || ppg == WearSensorContactStatus.FAULT -> WearContactStatus.FAULT
            ecg == WearSensorContactStatus.CONTACT && ppg == WearSensorContactStatus.CONTACT -> WearContactStatus.WORN
            else -> WearContactStatus.UNKNOWN
        }
        return WearContactState(ecg = ecg, ppg = ppg, status = status, updatedAt = updatedAt)
    }

    // Device codes: 0 = contact, 1 = off, any other value = fault.
    private fun Int?.mapSensorStatus(): WearSensorContactStatus {
        return when (this) {
            0 -> WearSensorContactStatus.CONTACT
            1 -> WearSensorContactStatus.OFF
            null -> WearSensorContactStatus.UNKNOWN
            else -> WearSensorContactStatus.FAULT
        }
    }
}
