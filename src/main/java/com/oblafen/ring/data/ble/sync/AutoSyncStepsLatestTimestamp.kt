/*
 * Gives the latest non-null end time among step records, or null if none has one.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleStepRecord

internal object AutoSyncStepsLatestTimestamp : (List<BleStepRecord>) -> Long? {
    override fun invoke(records: List<BleStepRecord>): Long? = records.mapNotNull { it.endTime }.maxOrNull()
}
