package com.oblafen.ring.ui.profile.debug

/** 回填血糖状态并返回影响行数。 */
suspend fun DebugViewModel.backfillBloodSugarStatusCount(): Int = db.bloodSugarDao().backfillBloodSugarStatus()
