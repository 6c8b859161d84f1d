/*
 * Callable that asks the app to schedule a realtime activity summary refresh after sport, passing
 * the fixed label "sport_terminal".
 */
package com.oblafen.ring

internal class RealtimeSummaryScheduler(
    private val ringApp: RingApp,
) : () -> Unit {
    override fun invoke() {
        ringApp.scheduleRealtimeActivitySummaryRefreshAfterSport("sport_terminal")
    }
}
