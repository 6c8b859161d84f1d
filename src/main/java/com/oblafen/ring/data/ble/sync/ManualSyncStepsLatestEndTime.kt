/*
 * Returns the latest end time among the step records, skipping records whose end time is null; it
 * returns null when no record has one.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleStepRecord

internal object ManualSyncStepsLatestEndTime : (List<BleStepRecord>) -> Long? {
    override fun invoke(list: List<BleStepRecord>): Long? = list.mapNotNull { it.endTime }.maxOrNull()
}
