/*
 * Deletes all blood oxygen records, then all blood oxygen daily summaries, as two separate DAO
 * calls.
 */
package com.oblafen.ring.ui.profile.debug

/** 清除血氧数据。 */
suspend fun DebugViewModel.clearBloodOxygenData() {
        db.bloodOxygenDao().deleteAll()
        db.bloodOxygenDailySummaryDao().deleteAll()
    }
