/*
 * Turns a uric acid record into a dedup sample of timestamp, measure mode, source and one value,
 * uricAcidUmol rounded to the nearest whole number, so 356.5 becomes 357.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.UricAcidEntity
import kotlin.math.roundToLong

internal class UricAcidDedupSampleMapper(private val impl: HealthRepositoryImpl) :
    (UricAcidEntity) -> RealtimeHistoryDedupSample {
    override fun invoke(record: UricAcidEntity): RealtimeHistoryDedupSample {
        return impl.dedupSample(
            record.timestamp,
            record.measureMode,
            record.source,
            listOf(record.uricAcidUmol.roundToLong()),
        )
    }
}
