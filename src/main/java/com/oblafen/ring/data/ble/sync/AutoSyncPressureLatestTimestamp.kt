/*
 * Gives the largest timestamp among pressure records, or null for an empty list.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BlePressureRecord

internal object AutoSyncPressureLatestTimestamp : (List<BlePressureRecord>) -> Long? {
    override fun invoke(records: List<BlePressureRecord>): Long? = records.maxOfOrNull { it.timestamp }
}
