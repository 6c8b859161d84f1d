/*
 * Forwards a wake reason to the app's current sport session orchestrator and does nothing while
 * that orchestrator is null.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.sport.SportSessionWakeReason

internal class SportSessionWaker(
    private val app: RingApp,
) : (SportSessionWakeReason) -> Unit {
    override fun invoke(reason: SportSessionWakeReason) {
        app.sportSessionOrchestrator?.wake(reason)
    }
}
