/*
 * Returns the latest end time among the sleep sessions, or null for an empty list.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleSleepSession

internal object ManualSyncSleepLatestEndTime : (List<BleSleepSession>) -> Long? {
    override fun invoke(list: List<BleSleepSession>): Long? = list.maxOfOrNull { it.endTime }
}
