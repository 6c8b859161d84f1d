package com.oblafen.ring.ui

import com.oblafen.ring.domain.user.UserAccount
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach

internal suspend fun MainViewModel.emitCurrentDevice(
    collector: FlowCollector<Any?>,
    account: UserAccount?,
) {
    // With no account, one null is emitted so downstream still receives a value.
    val flow = if (account == null) {
        flowOf(null)
    } else {
        deviceRepository.observeLatestDevice(account.userId)
            .onEach(currentDeviceUpdate(account))
    }
    collector.emitAll(flow)
}
