/*
 * Logs AI analysis snapshots for a mock result's dates and returns early when no user ID exists.
 */
package com.oblafen.ring.ui.profile.debug

internal suspend fun DebugViewModel.logMockHealthDataSnapshot(result: DebugHealthMockDataResult) {
    val userId = getCurrentUserId()?.toString() ?: return
    logDebugAiAnalysisSnapshot(
        userId,
        listOf(result.targetDateKey, result.sleepDateKey).distinct()
    )
}
