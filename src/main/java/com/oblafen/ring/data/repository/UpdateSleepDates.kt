/*
 * Sets a new sleep date on the given sleep sessions and then on their stages, scoped to one user
 * and device.
 */
package com.oblafen.ring.data.repository

internal suspend fun HealthRepositoryImpl.updateSleepDates(
    userId: Long,
    deviceId: String,
    sessionIds: List<String>,
    sleepDate: String,
    updatedAt: Long,
): Int {
    db.sleepSessionDao().updateSleepDate(
        userId = userId,
        deviceId = deviceId,
        localIds = sessionIds,
        sleepDate = sleepDate,
        updatedAt = updatedAt,
    )
    // Only the stage update's count is returned, and updatedAt is passed to the session update
    // alone.
    return db.sleepStageDao().updateSleepDateBySessions(
        userId = userId,
        deviceId = deviceId,
        sessionLocalIds = sessionIds,
        sleepDate = sleepDate,
    )
}
