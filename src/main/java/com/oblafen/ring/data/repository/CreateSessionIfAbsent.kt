/*
 * Returns the first unfinished session for a user and device, creating and storing a new active
 * session when none exists. A new row gets a random prefixed id, zeroed totals and the init
 * control state, and its creation is logged with the SDK sport type in hex.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.SportSessionEntity
import java.util.UUID

internal suspend fun createSessionIfAbsent(
    repo: SportRepositoryImpl,
    userId: Long,
    deviceId: String,
    sportType: String,
    sdkSportType: Int,
    startTime: Long,
    startCommandResult: String,
): SportSessionEntity {
    // An existing unfinished session is returned as stored, even if its sportType or startTime
    // differ from the arguments, so repeated calls do not add a second row.
    return repo.db.sportSessionDao().findUnfinishedSessions(userId, deviceId).firstOrNull() ?: run {
        val now = System.currentTimeMillis()
        // Status active and controlState init are what ClaimStartAttemptUpdate checks before a
        // start command can be claimed. The row's createdAt and updatedAt use the wall clock,
        // while startRequestedAt uses the caller's startTime.
        val entity = SportSessionEntity(
            localId = "sport_${UUID.randomUUID()}",
            userId = userId,
            deviceId = deviceId,
            sportType = sportType,
            sdkSportType = sdkSportType,
            startTime = startTime,
            endTime = null,
            durationSeconds = 0,
            steps = 0,
            distanceMeters = 0,
            caloriesKcal = 0,
            avgHeartRate = null,
            minHeartRate = null,
            maxHeartRate = null,
            dataSource = "app_active",
            status = "active",
            startCommandResult = startCommandResult,
            stopCommandResult = null,
            startErrorMessage = null,
            stopErrorMessage = null,
            createdAt = now,
            updatedAt = now,
            controlState = "init",
            startRequestedAt = startTime,
        )
        repo.db.sportSessionDao().upsert(entity)
        AppLogger.i(
            "SportRepository",
            "创建主动运动 session: id=${entity.localId}, sportType=$sportType, " +
                "sdk=0x${sdkSportType.toString(16)}",
        )
        entity
    }
}
