/*
 * Each incoming value shows the "data synced" flag for 1,800 ms and then hides it. The value
 * itself is ignored.
 */
package com.oblafen.ring.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class HomeDataSyncedCollector(
    private val model: MainViewModel
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
                model._homeDataSyncedVisible.value = true
                // The delay suspends this emit, so later upstream values wait until the flag has
                // been cleared.
                delay(1_800)
                model._homeDataSyncedVisible.value = false
    }
}
