/*
 * Gives the latest end time among sleep sessions, or null when the list is empty.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleSleepSession

internal object AutoSyncSleepLatestTimestamp : (List<BleSleepSession>) -> Long? {
    override fun invoke(records: List<BleSleepSession>): Long? = records.maxOfOrNull { it.endTime }
}
