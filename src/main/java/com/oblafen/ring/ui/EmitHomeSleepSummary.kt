package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.user.UserAccount
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal suspend fun MainViewModel.emitHomeSleepSummary(
    collector: FlowCollector<Any?>,
    value: Pair<Pair<UserAccount?, String?>, DateKey>,
) {
    val (account, deviceId) = value.first
    val date = value.second
    val flow = if (account != null && deviceId != null) {
        // The device id is masked before it reaches the log.
        AppLogger.d(
            "MainViewModel",
            "home sleep query: date=$date, user=${account.userId}, device=${AppLogger.maskMac(deviceId)}",
        )
        healthOverviewRepository.observeSleepDaySummary(account.userId, deviceId, date)
            .map { summary -> summary?.takeIf { hasVisibleHomeSleep(date, it) }?.totalMinutes }
            .debounce(300L)
    } else {
        flowOf(null)
    }
    collector.emitAll(flow)
}
