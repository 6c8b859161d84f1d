/*
 * Picks the health metrics to display, in a fixed order, from capability states, connection status
 * and whether the account is a review account.
 */
package com.oblafen.ring.data.ble.model

import com.oblafen.ring.data.review.ReviewAccountPolicy

object HealthMetricVisibilityPolicy {
    /**
     * Sets the display order; functions missing here, such as STEPS or SLEEP, are never returned.
     */
    private val order = listOf(
        CapabilityFunction.HEART_RATE,
        CapabilityFunction.BLOOD_OXYGEN,
        CapabilityFunction.HRV,
        CapabilityFunction.BLOOD_PRESSURE,
        CapabilityFunction.PRESSURE,
        CapabilityFunction.BLOOD_GLUCOSE,
        CapabilityFunction.URIC_ACID,
        CapabilityFunction.BLOOD_LIPID,
        CapabilityFunction.TEMPERATURE,
        CapabilityFunction.ECG
    )

    private val restrictedReviewFunctions = setOf(
        CapabilityFunction.BLOOD_PRESSURE,
        CapabilityFunction.BLOOD_GLUCOSE,
        CapabilityFunction.ECG
    )

    fun visibleFunctions(
        capability: Map<CapabilityFunction, CapabilityState>?,
        isConnected: Boolean,
        accountEmail: String?
    ): List<CapabilityFunction> {
        if (!isConnected) return listOf(CapabilityFunction.HEART_RATE)
        // A null map falls back to heart rate alone; e.g. HRV and HEART_RATE both SUPPORTED give
        // [HEART_RATE, HRV].
        val supported = capability?.let { map ->
            order.filter { map[it] == CapabilityState.SUPPORTED }
        } ?: listOf(CapabilityFunction.HEART_RATE)
        if (!ReviewAccountPolicy.isReviewAccount(accountEmail)) return supported
        // Review accounts lose blood pressure, blood glucose and ECG entries.
        return supported.filterNot { it in restrictedReviewFunctions }
    }
}
