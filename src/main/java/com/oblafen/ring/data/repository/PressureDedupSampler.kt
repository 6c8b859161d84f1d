/*
 * Converts a pressure record into a dedup sample through the repository's helpers.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.PressureEntity

/** PressureEntity -> DedupSample 转换器 */
internal class PressureDedupSampler(private val repo: HealthRepositoryImpl) : (PressureEntity) -> RealtimeHistoryDedupSample {
    /**
     * The pressure value is passed through quantizedValue with a quantum of 100 and becomes the
     * sample's only value.
     */
    override fun invoke(record: PressureEntity): RealtimeHistoryDedupSample = repo.dedupSample(
        timestamp = record.timestamp,
        measureMode = record.measureMode,
        source = record.source,
        values = listOf(repo.quantizedValue(record.pressureValue, valueQuantum = 100)),
    )
}
