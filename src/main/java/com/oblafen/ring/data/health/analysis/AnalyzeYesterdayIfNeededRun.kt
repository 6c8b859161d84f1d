/*
 * Works out yesterday in the coordinator's time zone and passes it, with the force flag, to
 * analyzeDateLocked.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.domain.user.UserAccount

import java.time.Instant

private class AnalyzeYesterdayIfNeededRun(
    private val nowMillis: Long,
    private val coordinator: DailyHealthAnalysisCoordinator,
    private val user: UserAccount,
    private val deviceId: String,
    private val force: Boolean,
) {
    suspend fun run(): DailyHealthAnalysisCoordinator.DailyAnalysisRunResult {
        // The instant becomes a local date before subtracting, so "yesterday" depends on the zone.
        // Around midnight, two zones can yield different dates.
        val targetDate = Instant.ofEpochMilli(nowMillis)
            .atZone(coordinator.zoneIdProvider())
            .toLocalDate()
            .minusDays(1)
        return coordinator.analyzeDateLocked(user, deviceId, targetDate, nowMillis, force)
    }
}
