/*
 * Suspends to resolve the sport controller identity from the app's current sport orchestrator
 * context, and the result may be null.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.sport.SportControllerIdentity
import com.oblafen.ring.data.ble.sport.resolveSportStartIdentity

internal class SportStartIdentityResolver(
    private val app: RingApp,
) : suspend () -> SportControllerIdentity? {
    override suspend operator fun invoke(): SportControllerIdentity? =
        resolveSportStartIdentity(app.currentSportOrchestratorContext())
}
