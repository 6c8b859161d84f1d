/*
 * Builds the home screen's sleep summary stream for an account, device and date. With both account
 * and device present, it observes that day's summary and turns into null any summary dated another
 * day or with zero total minutes. It then wraps the result with the date and debounces it by 300
 * ms. Otherwise it emits a single null.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.repository.SleepDaySummary
import com.oblafen.ring.domain.repository.SleepSummary
import com.oblafen.ring.domain.user.UserAccount
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal suspend fun MainViewModel.emitHomeSleepSummary(
    collector: FlowCollector<SleepSummary?>,
    value: Pair<Pair<UserAccount?, String?>, DateKey>,
) {
    val (account, deviceId) = value.first
    val date = value.second
    val flow = if (account != null && deviceId != null) {
        AppLogger.d(
            "MainViewModel",
            "home sleep query: date=$date, user=${account.userId}, device=${AppLogger.maskMac(deviceId)}",
        )
        // The debounce drops values replaced within 300 ms, so a burst of repository updates
        // reaches the screen only as its last value.
        SleepSummaryFlow(
            healthOverviewRepository.observeSleepDaySummary(account.userId, deviceId, date)
                .map { summary -> summary?.takeIf { hasVisibleHomeSleep(date, it) } },
            date,
        )
            .debounce(300L)
    } else {
        flowOf(null)
    }
    collector.emitAll(flow)
}

/** 首页只显示该日期、且有睡眠时长的汇总。 */
internal fun hasVisibleHomeSleep(date: DateKey, summary: SleepDaySummary): Boolean =
    summary.sleepDate == date && summary.totalMinutes > 0
