/*
 * Deletes all sleep sessions, sleep stages and daily sleep summaries.
 */
package com.oblafen.ring.ui.profile.debug

internal suspend fun DebugViewModel.clearSleepData() {
    db.sleepSessionDao().deleteAll()
    db.sleepStageDao().deleteAll()
    db.sleepDailySummaryDao().deleteAll()
}
