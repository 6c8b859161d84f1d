/*
 * Deletes all blood pressure records, then all blood pressure daily summaries, as two separate DAO
 * calls.
 */
package com.oblafen.ring.ui.profile.debug

/** 清除血压数据。 */
suspend fun DebugViewModel.clearBloodPressureData() {
        db.bloodPressureDao().deleteAll()
        db.bloodPressureDailySummaryDao().deleteAll()
    }
