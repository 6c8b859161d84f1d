/*
 * Deletes the current user's AI analyses for two date keys and returns both deletion counts.
 */
package com.oblafen.ring.ui.profile.debug

internal suspend fun DebugViewModel.deleteYesterdayAiAnalysis(
    reportDateKey: String,
    sleepDateKey: String
): Pair<Int, Int> {
    // Throws before any deletion when no user id is available.
    val userId = getCurrentUserId()?.toString() ?: error("未登录")
    val summaryDeleted = db.dailyAnalysisDao().deleteByUserIdAndDate(userId, reportDateKey)
    // Only the "sleep" metric is filtered here; the summary delete matches user and date alone.
    val sleepDeleted = db.dailyAnalysisDao().deleteByUserIdMetricAndDate(userId, "sleep", sleepDateKey)
    return summaryDeleted to sleepDeleted
}
