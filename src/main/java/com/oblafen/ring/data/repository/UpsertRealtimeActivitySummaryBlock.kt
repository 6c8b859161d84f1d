/*
 * Writes one activity daily summary row for a user, device and date key. If no row exists, it
 * creates one with the given totals; otherwise it raises each stored total to the larger of the
 * stored and incoming values, then upserts.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity

internal suspend fun HealthRepositoryImpl.upsertRealtimeActivitySummaryBlock(
    userId: Long,
    deviceId: String,
    dateKey: String,
    steps: Int,
    distanceMeters: Int,
    caloriesKcal: Int,
    now: Long
) {
    val existing = db.activityDailySummaryDao().getSummary(userId, deviceId, dateKey)
    val entity = if (existing == null) {
        ActivityDailySummaryEntity(
            localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "activity"),
            userId = userId,
            deviceId = deviceId,
            dateKey = dateKey,
            totalSteps = steps,
            totalDistance = distanceMeters,
            totalCalories = caloriesKcal,
            uploadStatus = 0,
            createdAt = now,
            updatedAt = now
        )
    } else {
        // Totals never go down: a stored 5000 steps with 4200 incoming stays 5000, while 6100
        // replaces it. Every write resets uploadStatus to 0.
        existing.copy(
            totalSteps = maxOf(existing.totalSteps, steps),
            totalDistance = maxOf(existing.totalDistance, distanceMeters),
            totalCalories = maxOf(existing.totalCalories, caloriesKcal),
            uploadStatus = 0,
            updatedAt = now
        )
    }

    db.activityDailySummaryDao().upsert(entity)
}
