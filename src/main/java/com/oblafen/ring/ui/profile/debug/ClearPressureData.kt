/*
 * Deletes all stored pressure readings and their daily summaries.
 */
package com.oblafen.ring.ui.profile.debug

internal suspend fun DebugViewModel.clearPressureData() {
    db.pressureDao().deleteAll()
    db.pressureDailySummaryDao().deleteAll()
}
