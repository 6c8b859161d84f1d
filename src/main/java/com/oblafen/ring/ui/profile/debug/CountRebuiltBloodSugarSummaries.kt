/*
 * Rebuilds blood-sugar daily summaries through the health repository and returns the resulting
 * count.
 */
package com.oblafen.ring.ui.profile.debug

suspend fun countRebuiltBloodSugarSummaries(
    model: DebugViewModel
): Int = model.healthRepository.rebuildBloodSugarDailySummaries()
