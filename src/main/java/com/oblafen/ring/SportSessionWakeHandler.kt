/*
 * Forwards each wake reason to the SportSessionOrchestrator fixed at construction, instead of
 * looking one up on the app at each call.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.sport.SportSessionOrchestrator
import com.oblafen.ring.data.ble.sport.SportSessionWakeReason

internal class SportSessionWakeHandler(
    private val orchestrator: SportSessionOrchestrator,
) : (SportSessionWakeReason) -> Unit {
    override fun invoke(reason: SportSessionWakeReason) {
        orchestrator.wake(reason)
    }
}
