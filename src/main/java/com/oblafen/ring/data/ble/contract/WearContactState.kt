package com.oblafen.ring.data.ble.contract

data class WearContactState(
    val ecg: WearSensorContactStatus = WearSensorContactStatus.UNKNOWN,
    val ppg: WearSensorContactStatus = WearSensorContactStatus.UNKNOWN,
    val status: WearContactStatus = WearContactStatus.UNKNOWN,
    val updatedAt: Long? = null,
) {
    /**
     * Only NOT_WORN and FAULT need attention; WORN and UNKNOWN never do.
     */
    val requiresAttention: Boolean
        get() = status == WearContactStatus.NOT_WORN || status == WearContactStatus.FAULT

    // Only a state that needs attention and is no older than maxAgeMillis blocks a measurement.
    fun blocksMeasurementStart(now: Long, maxAgeMillis: Long): Boolean {
        // With no timestamp the state never blocks a measurement.
        val changedAt = updatedAt ?: return false
        // A changedAt later than now never blocks, so the age check cannot go negative.
        return requiresAttention && now >= changedAt && now - changedAt <= maxAgeMillis
    }
}
