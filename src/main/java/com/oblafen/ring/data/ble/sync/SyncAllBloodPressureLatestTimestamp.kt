/*
 * Returns the largest timestamp among the blood-pressure records, or null when the list is empty.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleBloodPressureRecord

/** 取血压列表中最新一条的时间戳。 */
internal object SyncAllBloodPressureLatestTimestamp : (List<BleBloodPressureRecord>) -> Long? {
    override fun invoke(list: List<BleBloodPressureRecord>): Long? = list.maxOfOrNull { it.timestamp }
}
