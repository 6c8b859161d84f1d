/*
 * Supplies sync timing for each data type: a fixed table of SyncPolicy values keyed by
 * SyncDataType, and a lookup that returns the table entry or a generic one-hour policy. All
 * durations are milliseconds built from the HOUR and MINUTE constants. Every entry here uses the
 * same manual cooldowns, one minute after success and 15 seconds after failure.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.SyncDataType

object SyncPolicies {

    /**
     * The trailing L makes the product Long (3_600_000), so multiples such as 2 * HOUR (7_200_000)
     * stay in Long arithmetic.
     */
    private const val HOUR = 60 * 60 * 1000L
    /**
     * 60_000 ms; 30 * MINUTE gives the 1_800_000 ms interval used for steps and realtime activity.
     */
    private const val MINUTE = 60 * 1000L

    /**
     * There are three interval tiers: 30 minutes for STEPS and REALTIME_ACTIVITY, one hour for
     * SLEEP, HEART_RATE, BLOOD_PRESSURE and PRESSURE, and two hours for COMPOSITE and
     * SPOT_METRICS. REALTIME_ACTIVITY is tied to the STEPS capability rather than one of its own.
     * COMPOSITE and SPOT_METRICS name no capability, so requiresCapability stays null. Each map
     * key must match the dataType inside its policy, and nothing here checks that.
     */
    val DEFAULT: Map<SyncDataType, SyncPolicy> = mapOf(
        SyncDataType.STEPS to SyncPolicy(
            dataType = SyncDataType.STEPS,
            autoSyncIntervalMs = 30 * MINUTE,
            manualSuccessCooldownMs = MINUTE,
            manualFailureCooldownMs = 15_000,
            requiresCapability = CapabilityFunction.STEPS,
        ),
        SyncDataType.REALTIME_ACTIVITY to SyncPolicy(
            dataType = SyncDataType.REALTIME_ACTIVITY,
            autoSyncIntervalMs = 30 * MINUTE,
            manualSuccessCooldownMs = MINUTE,
            manualFailureCooldownMs = 15_000,
            requiresCapability = CapabilityFunction.STEPS,
        ),
        SyncDataType.SLEEP to SyncPolicy(
            dataType = SyncDataType.SLEEP,
            autoSyncIntervalMs = HOUR,
            manualSuccessCooldownMs = MINUTE,
            manualFailureCooldownMs = 15_000,
            requiresCapability = CapabilityFunction.SLEEP,
        ),
        SyncDataType.HEART_RATE to SyncPolicy(
            dataType = SyncDataType.HEART_RATE,
            autoSyncIntervalMs = HOUR,
            manualSuccessCooldownMs = MINUTE,
            manualFailureCooldownMs = 15_000,
            requiresCapability = CapabilityFunction.HEART_RATE,
        ),
        SyncDataType.BLOOD_PRESSURE to SyncPolicy(
            dataType = SyncDataType.BLOOD_PRESSURE,
            autoSyncIntervalMs = HOUR,
            manualSuccessCooldownMs = MINUTE,
            manualFailureCooldownMs = 15_000,
            requiresCapability = CapabilityFunction.BLOOD_PRESSURE,
        ),
        SyncDataType.PRESSURE to SyncPolicy(
            dataType = SyncDataType.PRESSURE,
            autoSyncIntervalMs = HOUR,
            manualSuccessCooldownMs = MINUTE,
            manualFailureCooldownMs = 15_000,
            requiresCapability = CapabilityFunction.PRESSURE,
        ),
        SyncDataType.COMPOSITE to SyncPolicy(
            dataType = SyncDataType.COMPOSITE,
            autoSyncIntervalMs = 2 * HOUR,
            manualSuccessCooldownMs = MINUTE,
            manualFailureCooldownMs = 15_000,
        ),
        SyncDataType.SPOT_METRICS to SyncPolicy(
            dataType = SyncDataType.SPOT_METRICS,
            autoSyncIntervalMs = 2 * HOUR,
            manualSuccessCooldownMs = MINUTE,
            manualFailureCooldownMs = 15_000,
        ),
    )

    /**
     * Types absent from DEFAULT, such as BLOOD_OXYGEN or SPORT_RAW, get a freshly built policy
     * with a one-hour interval, the usual cooldowns and no required capability, so the result is
     * never null.
     */
    fun get(dataType: SyncDataType): SyncPolicy {
        return DEFAULT[dataType] ?: SyncPolicy(
            dataType = dataType,
            autoSyncIntervalMs = HOUR,
            manualSuccessCooldownMs = MINUTE,
            manualFailureCooldownMs = 15_000,
        )
    }
}
