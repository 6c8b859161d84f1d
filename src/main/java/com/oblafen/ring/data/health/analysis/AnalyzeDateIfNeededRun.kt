/*
 * Packs the arguments of one date-analysis request and hands them unchanged to the coordinator's
 * analyzeDateLocked, returning its run result.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.domain.user.UserAccount

import java.time.LocalDate

private class AnalyzeDateIfNeededRun(
    private val coordinator: DailyHealthAnalysisCoordinator,
    private val user: UserAccount,
    private val deviceId: String,
    private val targetDate: LocalDate,
    private val nowMillis: Long,
    private val force: Boolean,
) {
    /**
     * Unlike the recent-days run, force is passed through exactly as the caller gave it.
     */
    suspend fun run(): DailyHealthAnalysisCoordinator.DailyAnalysisRunResult =
        coordinator.analyzeDateLocked(user, deviceId, targetDate, nowMillis, force)
}
