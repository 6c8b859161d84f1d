/*
 * Turns a temperature record into a dedup sample of its timestamp, measure mode and source plus
 * one value: the temperature run through quantizedValue with 100.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.TemperatureEntity

internal class TemperatureDedupSampleMapper(private val impl: HealthRepositoryImpl) :
    (TemperatureEntity) -> RealtimeHistoryDedupSample {
    override fun invoke(record: TemperatureEntity): RealtimeHistoryDedupSample {
        return impl.dedupSample(
            record.timestamp,
            record.measureMode,
            record.source,
            listOf(impl.quantizedValue(record.temperature, 100)),
        )
    }
}
