/*
 * Deletes all stored temperature readings and their daily temperature summaries.
 */
package com.oblafen.ring.ui.profile.debug

internal suspend fun DebugViewModel.clearTemperatureData() {
    db.temperatureDao().deleteAll()
    db.temperatureDailySummaryDao().deleteAll()
}
