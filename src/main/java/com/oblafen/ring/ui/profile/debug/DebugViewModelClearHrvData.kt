/*
 * Deletes all HRV records, then all HRV daily summaries, as two separate DAO calls.
 */
package com.oblafen.ring.ui.profile.debug

/** 清除HRV数据。 */
suspend fun DebugViewModel.clearHrvData() {
        db.hrvDao().deleteAll()
        db.hrvDailySummaryDao().deleteAll()
    }
