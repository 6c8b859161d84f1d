/*
 * Enumerates the metric kinds that HealthMetricDisplay identifies by its type.
 */
package com.oblafen.ring.ui.health

internal enum class HealthMetricType {
    HEART_RATE, BLOOD_OXYGEN, HRV, BLOOD_PRESSURE, PRESSURE, BLOOD_SUGAR, TEMPERATURE, ECG, BLOOD_LIPID, URIC_ACID
}
