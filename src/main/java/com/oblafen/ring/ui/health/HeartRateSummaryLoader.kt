/*
 * Passes all arguments unchanged to the repository's heart-rate summary query. A null result is
 * returned as is.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.HeartRateSummary

internal suspend fun loadHeartRateSummary(
    healthRepository: HealthRepository,
    currentUserId: Long,
    deviceId: String,
    startOfDay: Long,
    endOfDay: Long
): HeartRateSummary? = healthRepository.getHeartRateSummary(currentUserId, deviceId, startOfDay, endOfDay)
