/*
 * Analyzes each of the recent completed days for one user and device, oldest first, without
 * forcing re-analysis.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.domain.user.UserAccount

internal class AnalyzeRecentCompletedDaysRun(
    private val nowMillis: Long,
    private val coordinator: DailyHealthAnalysisCoordinator,
    private val days: Int,
    private val user: UserAccount,
    private val deviceId: String,
) {
    suspend fun run(): List<DailyHealthAnalysisCoordinator.DailyAnalysisRunResult> {
        val targetDates = recentCompletedAnalysisDates(nowMillis, coordinator.zoneIdProvider(), days)
        // Dates are analyzed one after another, and results come back in the same order as the
        // dates.
        return targetDates.map { date ->
            coordinator.analyzeDateLocked(user, deviceId, date, nowMillis, force = false)
        }
    }
}
