/*
 * Returns how many cloud sync batches the DAO counts in state 0.
 */
package com.oblafen.ring.ui.profile.debug

internal suspend fun DebugViewModel.countPendingCloudBatches(): Int {
    return db.cloudSyncBatchDao().countByState(0)
}
