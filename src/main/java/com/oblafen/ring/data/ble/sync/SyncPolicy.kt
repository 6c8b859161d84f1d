/*
 * Immutable sync settings for one data type: durations in milliseconds and an optional required
 * capability, null by default.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.SyncDataType

data class SyncPolicy(
    val dataType: SyncDataType,
    val autoSyncIntervalMs: Long,
    val manualSuccessCooldownMs: Long,
    val manualFailureCooldownMs: Long,
    val requiresCapability: CapabilityFunction? = null,
)
