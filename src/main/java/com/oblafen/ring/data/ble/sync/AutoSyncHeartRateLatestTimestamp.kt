/*
 * Returns the largest timestamp among the heart-rate records, or null when the list is empty.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleHeartRateRecord

/** 取心率列表中最新一条的时间戳。 */
internal object AutoSyncHeartRateLatestTimestamp : (List<BleHeartRateRecord>) -> Long? {
    override fun invoke(list: List<BleHeartRateRecord>): Long? = list.maxOfOrNull { it.timestamp }
}
