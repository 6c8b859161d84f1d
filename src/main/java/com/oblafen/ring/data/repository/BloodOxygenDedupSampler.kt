/*
 * Turns a blood-oxygen record into the repository's dedup sample, passing its timestamp, measure
 * mode and source, with the SpO2 reading as the single compared value.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodOxygenEntity

internal class BloodOxygenDedupSampler(
    private val repository: HealthRepositoryImpl
) : (BloodOxygenEntity) -> RealtimeHistoryDedupSample {
    override fun invoke(record: BloodOxygenEntity): RealtimeHistoryDedupSample =
        repository.dedupSample(
            timestamp = record.timestamp,
            measureMode = record.measureMode,
            source = record.source,
            values = listOf(record.spo2.toLong())
        )
}
