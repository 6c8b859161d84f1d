/*
 * Gives the largest timestamp among blood pressure records, or null for an empty list.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleBloodPressureRecord

internal object AutoSyncBloodPressureLatestTimestamp : (List<BleBloodPressureRecord>) -> Long? {
    override fun invoke(records: List<BleBloodPressureRecord>): Long? = records.maxOfOrNull { it.timestamp }
}
