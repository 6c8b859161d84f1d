/*
 * Streams the step summary for an account, device and date by wrapping the repository's activity
 * overview in StepSummaryFlow and debouncing it by 300 ms; without both account and device it
 * emits a single null.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.repository.StepSummary
import com.oblafen.ring.domain.user.UserAccount
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun MainViewModel.emitTodayStepSummary(
    collector: FlowCollector<StepSummary?>,
    value: Pair<Pair<UserAccount?, String?>, DateKey>,
) {
    val (account, deviceId) = value.first
    val date = value.second
    val flow = if (account != null && deviceId != null) {
        AppLogger.d(
            "MainViewModel",
            "todayStepSummary: user=${account.userId}, deviceId=$deviceId -> observeActivityOverview($date)",
        )
        // Only the last value of any burst that arrives within 300 ms is passed on.
        StepSummaryFlow(healthOverviewRepository.observeActivityOverview(account.userId, deviceId, date))
            .debounce(300L)
    } else {
        // Logs which of the account or device was missing; either may print as null here.
        AppLogger.d(
            "MainViewModel",
            "todayStepSummary: user=${account?.userId}, deviceId=$deviceId -> flowOf(null)",
        )
        flowOf(null)
    }
    collector.emitAll(flow)
}
