/*
 * Turns an HRV record into a dedup sample of its timestamp, measure mode, source and HRV value as
 * a one-element Long list, mirroring the heart-rate selector built from bpm.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HrvEntity

private class HrvDedupSelector(
    private val impl: HealthRepositoryImpl,
) : (HrvEntity) -> RealtimeHistoryDedupSample {
    override fun invoke(record: HrvEntity): RealtimeHistoryDedupSample {
        val hrvValue = record.hrvValue
        return impl.dedupSample(
            timestamp = record.timestamp,
            measureMode = record.measureMode,
            source = record.source,
            values = listOf(hrvValue.toLong()),
        )
    }
}
