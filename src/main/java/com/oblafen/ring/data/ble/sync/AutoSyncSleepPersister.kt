/*
 * Holds a user id and device id so callers can hand over sleep sessions in one call; each call
 * passes the list straight to the persister.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleSleepSession

/** 自动同步写入睡眠区间。 */
internal class AutoSyncSleepPersister(
    private val persister: SyncDataPersister,
    private val userId: Long,
    private val deviceId: String,
) {
    suspend operator fun invoke(list: List<BleSleepSession>) {
        persister.persistSleep(userId, deviceId, list)
    }
}
