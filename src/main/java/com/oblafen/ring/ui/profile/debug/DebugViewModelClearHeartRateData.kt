/*
 * Deletes all heart rate records, then all heart rate daily summaries, as two separate DAO calls.
 */
package com.oblafen.ring.ui.profile.debug

/** 清除心率数据。 */
suspend fun DebugViewModel.clearHeartRateData() {
        db.heartRateDao().deleteAll()
        db.heartRateDailySummaryDao().deleteAll()
    }
