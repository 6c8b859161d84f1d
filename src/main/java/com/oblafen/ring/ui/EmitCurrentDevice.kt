/*
 * Streams the account's latest device to the collector, or one null when there is no account; each
 * device first passes through a logger built for that account.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.domain.user.UserAccount
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach

internal suspend fun MainViewModel.emitCurrentDevice(
    collector: FlowCollector<DeviceEntity?>,
    account: UserAccount?,
) {
    val flow = if (account == null) {
        flowOf(null)
    } else {
        deviceRepository.observeLatestDevice(account.userId)
            .onEach(CurrentDeviceLogger(account)::invoke)
    }
    // Suspends until the chosen flow completes.
    collector.emitAll(flow)
}
