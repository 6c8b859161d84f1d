package com.oblafen.ring.data.ble.command

/**
 * Ring operation type classification
 *
 * Used to track what type of operation is currently active on the ring,
 * so that conflicting operations can be detected.
 */
enum class RingOperationType(
    val isLongRunning: Boolean = false,
    val isMeasurement: Boolean = false
) {
    // No active operation
    NONE,

    // Device queries and settings
    DEVICE_QUERY,
    DEVICE_SETTING,

    // History operations
    HISTORY_SYNC,
    HISTORY_DELETE,

    // Active measurements
    MEASURE_HEART_RATE(isLongRunning = true, isMeasurement = true),
    MEASURE_BLOOD_PRESSURE(isLongRunning = true, isMeasurement = true),
    MEASURE_BLOOD_OXYGEN(isLongRunning = true, isMeasurement = true),
    MEASURE_HRV(isLongRunning = true, isMeasurement = true),
    MEASURE_TEMPERATURE(isLongRunning = true, isMeasurement = true),
    MEASURE_BLOOD_GLUCOSE(isLongRunning = true, isMeasurement = true),
    MEASURE_PRESSURE(isLongRunning = true, isMeasurement = true),
    MEASURE_BLOOD_LIPID(isLongRunning = true, isMeasurement = true),
    MEASURE_URIC_ACID(isLongRunning = true, isMeasurement = true),
    /**
     * This is long-running and a measurement, but it has no measurement code.
     */
    MEASURE_ECG(isLongRunning = true, isMeasurement = true),

    // Sport
    REALTIME_SPORT(isLongRunning = true),

    // Firmware
    OTA(isLongRunning = true);

    /**
     * Map to the ring's measurement type code (-1 if none)
     */
    fun toMeasurementType(): Int {
        // These codes must stay the inverse of fromMeasurementType. They skip 3, 7, 8 and 11, and
        // MEASURE_ECG maps to -1 even though it is a measurement.
        return when (this) {
            MEASURE_HEART_RATE -> 0
            MEASURE_BLOOD_PRESSURE -> 1
            MEASURE_BLOOD_OXYGEN -> 2
            MEASURE_TEMPERATURE -> 4
            MEASURE_BLOOD_GLUCOSE -> 5
            MEASURE_URIC_ACID -> 6
            MEASURE_BLOOD_LIPID -> 9
            MEASURE_HRV -> 10
            MEASURE_PRESSURE -> 12
            else -> -1
        }
    }

    /**
     * Whether this is a long-running measurement
     */
    fun isActiveMeasurement(): Boolean = isMeasurement && isLongRunning

    /**
     * Create from measurement type
     */
    companion object {
        fun fromMeasurementType(type: Int): RingOperationType? {
            // An unknown code gives null. No code leads to MEASURE_ECG, so it never round-trips.
            return when (type) {
                0 -> MEASURE_HEART_RATE
                1 -> MEASURE_BLOOD_PRESSURE
                2 -> MEASURE_BLOOD_OXYGEN
                4 -> MEASURE_TEMPERATURE
                5 -> MEASURE_BLOOD_GLUCOSE
                6 -> MEASURE_URIC_ACID
                9 -> MEASURE_BLOOD_LIPID
                10 -> MEASURE_HRV
                12 -> MEASURE_PRESSURE
                else -> null
            }
        }
    }
}
