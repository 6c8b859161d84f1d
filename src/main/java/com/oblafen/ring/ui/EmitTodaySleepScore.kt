/*
 * Streams the sleep score for an account, device and date by wrapping that day's sleep summary in
 * SleepScoreFlow and debouncing it by 300 ms; without both account and device it emits a single
 * null.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.user.UserAccount
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun MainViewModel.emitTodaySleepScore(
    collector: FlowCollector<Int?>,
    value: Pair<Pair<UserAccount?, String?>, DateKey>,
) {
    val (account, deviceId) = value.first
    val date = value.second
    val flow = if (account != null && deviceId != null) {
        SleepScoreFlow(healthOverviewRepository.observeSleepDaySummary(account.userId, deviceId, date))
            .debounce(300L)
    } else {
        flowOf(null)
    }
    collector.emitAll(flow)
}
