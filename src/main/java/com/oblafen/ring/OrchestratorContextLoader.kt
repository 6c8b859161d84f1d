/*
 * Extension that returns the result of currentSportOrchestratorContext(), which may be null, for
 * sport session orchestration.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.sport.SportSessionOrchestratorContext

internal suspend fun RingApp.loadOrchestratorContext(): SportSessionOrchestratorContext? {
    return currentSportOrchestratorContext()
}
