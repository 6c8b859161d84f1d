/*
 * Gives the largest timestamp among composite records, or null for an empty list.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleCompositeRecord

internal object AutoSyncCompositeLatestTimestamp : (List<BleCompositeRecord>) -> Long? {
    override fun invoke(records: List<BleCompositeRecord>): Long? = records.maxOfOrNull { it.timestamp }
}
