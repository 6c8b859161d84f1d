/*
 * Turns one day's stored sleep summary into a flat map of six named values, running the DAO read
 * on the IO dispatcher so the caller's thread is not used for the query.
 */
package com.oblafen.ring.data.health.snapshot

import com.oblafen.ring.data.local.dao.SleepDailySummaryDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads from SleepDailySummaryEntity by (userId, deviceId, dateKey).
 */
class SleepSnapshotBuilder(
    private val sleepDailySummaryDao: SleepDailySummaryDao
) {
    suspend fun build(userId: Long, deviceId: String, dateKey: String): Map<String, Any> {
        return withContext(Dispatchers.IO) {
            val summary = sleepDailySummaryDao.getSummary(userId, deviceId, dateKey)
            // A missing row gives 0 for every key, which is the same map a stored row of all zeros
            // would give, and all six keys are always present.
            mapOf(
                "sleep_minutes" to (summary?.totalMinutes ?: 0),
                "deep_minutes" to (summary?.deepMinutes ?: 0),
                "awake_minutes" to (summary?.awakeMinutes ?: 0),
                "light_minutes" to (summary?.lightMinutes ?: 0),
                "rem_minutes" to (summary?.remMinutes ?: 0),
                "session_count" to (summary?.sessionCount ?: 0)
            )
        }
    }
}
