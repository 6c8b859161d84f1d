/*
 * Reports syncing whenever automatic or manual sync is running, or both.
 */
package com.oblafen.ring.ui

internal class HomeDataSyncingCombiner {
    suspend operator fun invoke(autoSyncing: Boolean, manualSyncing: Boolean): Boolean {
                return autoSyncing || manualSyncing
    }
}
