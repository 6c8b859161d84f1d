/*
 * Returns the newest timestamp among the composite records, or null for an empty list.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleCompositeRecord

internal object ManualSyncCompositeLatestTimestamp : (List<BleCompositeRecord>) -> Long? {
    override fun invoke(list: List<BleCompositeRecord>): Long? = list.maxOfOrNull { it.timestamp }
}
