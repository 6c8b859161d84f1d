/*
 * Returns the newest timestamp among the blood-pressure records, or null for an empty list.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleBloodPressureRecord

internal object ManualSyncBloodPressureLatestTimestamp : (List<BleBloodPressureRecord>) -> Long? {
    override fun invoke(list: List<BleBloodPressureRecord>): Long? = list.maxOfOrNull { it.timestamp }
}
