/*
 * Passes a user, device and time range straight to the repository's heart rate summary query.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.repository.HealthRepository

internal suspend fun HeartRateDetailSummary(
    repository: HealthRepository,
    uid: Long,
    did: String,
    startTime: Long,
    endTime: Long
) = repository.getHeartRateSummary(uid, did, startTime, endTime)
