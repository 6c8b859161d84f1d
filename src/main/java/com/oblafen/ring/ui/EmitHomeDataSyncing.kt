/*
 * Forwards the sync coordinator's home-data-syncing flag to the collector, polling every 500 ms
 * until the app instance exists.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.RingApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Retries every 500 ms until the app and its sync coordinator are ready. */
internal suspend fun FlowCollector<Boolean>.emitHomeDataSyncing() {
    while (true) {
        val app = RingApp.getInstance()
        if (app != null) {
            return try {
                emitAll(app.syncCoordinator.homeDataSyncing)
            } catch (e: UninitializedPropertyAccessException) {
                // Reached when the coordinator is not yet initialized; waits, then retries through
                // a recursive call.
                delay(500)
                emitHomeDataSyncing()
            }
        }
        delay(500)
    }
}
