/*
 * Returns the newest timestamp among the pressure records, or null for an empty list.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BlePressureRecord

internal object ManualSyncPressureLatestTimestamp : (List<BlePressureRecord>) -> Long? {
    override fun invoke(list: List<BlePressureRecord>): Long? = list.maxOfOrNull { it.timestamp }
}
