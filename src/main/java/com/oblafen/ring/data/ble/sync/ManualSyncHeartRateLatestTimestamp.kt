/*
 * Returns the newest timestamp among the heart-rate records, or null for an empty list.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleHeartRateRecord

internal object ManualSyncHeartRateLatestTimestamp : (List<BleHeartRateRecord>) -> Long? {
    override fun invoke(list: List<BleHeartRateRecord>): Long? = list.maxOfOrNull { it.timestamp }
}
