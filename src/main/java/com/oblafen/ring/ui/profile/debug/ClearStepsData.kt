/*
 * Deletes all activity records and daily activity summaries behind steps.
 */
package com.oblafen.ring.ui.profile.debug

internal suspend fun DebugViewModel.clearStepsData() {
    db.activityRecordDao().deleteAll()
    db.activityDailySummaryDao().deleteAll()
}
