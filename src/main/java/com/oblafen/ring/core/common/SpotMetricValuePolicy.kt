/*
 * Holds the unit labels, validity checks and LOW/NORMAL/HIGH thresholds for uric acid and blood
 * lipid readings.
 */
package com.oblafen.ring.core.common

object SpotMetricValuePolicy {
    const val URIC_ACID_UNIT = "\u03bcmol/L"
    const val BLOOD_LIPID_UNIT = "mmol/L"

    fun isValidUricAcid(value: Double): Boolean {
        // Accepts values from 1.0 through 2000.0 inclusive and rejects NaN and infinities.
        return value.isFinite() && value in 1.0..2000.0
    }

    fun isValidBloodLipid(value: Double): Boolean {
        return value.isFinite() && value > 0.0
    }

    fun uricAcidStatus(value: Double): SpotMetricStatus {
        return when {
            value < 120.0 -> SpotMetricStatus.LOW
            // Both bounds count as normal here, so 120.0 and 420.0 are NORMAL.
            value > 420.0 -> SpotMetricStatus.HIGH
            else -> SpotMetricStatus.NORMAL
        }
    }

    fun bloodLipidStatus(value: Double): SpotMetricStatus {
        return when {
            value < 3.1 -> SpotMetricStatus.LOW
            // Unlike uric acid, the upper bound is inclusive: 5.2 is HIGH, while 3.1 is NORMAL.
            value >= 5.2 -> SpotMetricStatus.HIGH
            else -> SpotMetricStatus.NORMAL
        }
    }
}
