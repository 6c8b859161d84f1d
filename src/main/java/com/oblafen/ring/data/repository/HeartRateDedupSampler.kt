/*
 * Turns one heart rate record into a dedup sample through the repository, using its timestamp,
 * measure mode, source and its bpm, widened to Long, as the only value.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HeartRateEntity

internal class HeartRateDedupSampler(
    private val repository: HealthRepositoryImpl,
) : (HeartRateEntity) -> RealtimeHistoryDedupSample {
    override fun invoke(record: HeartRateEntity): RealtimeHistoryDedupSample =
        repository.dedupSample(
            timestamp = record.timestamp,
            measureMode = record.measureMode,
            source = record.source,
            values = listOf(record.bpm.toLong()),
        )
}
