/*
 * Deletes all blood sugar records, then all blood sugar daily summaries, as two separate DAO
 * calls.
 */
package com.oblafen.ring.ui.profile.debug

/** 清除血糖数据。 */
suspend fun DebugViewModel.clearBloodSugarData() {
        db.bloodSugarDao().deleteAll()
        db.bloodSugarDailySummaryDao().deleteAll()
    }
