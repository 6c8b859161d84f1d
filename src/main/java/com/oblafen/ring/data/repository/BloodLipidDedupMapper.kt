/*
 * Turns a blood lipid record into a dedup sample by handing its timestamp, measure mode, source
 * and rounded cholesterol value to the repository's dedupSample helper.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodLipidEntity

import kotlin.math.roundToLong

internal class BloodLipidDedupMapper(
    private val repository: HealthRepositoryImpl
) : (BloodLipidEntity) -> RealtimeHistoryDedupSample {
    /**
     * For example, 5.176 mmol scales to 517.6 and rounds to 518.
     */
    override fun invoke(record: BloodLipidEntity): RealtimeHistoryDedupSample {
        // Total cholesterol is compared in hundredths of a mmol
        return repository.dedupSample(
            record.timestamp,
            record.measureMode,
            record.source,
            listOf((record.totalCholesterolMmol * 100.0).roundToLong())
        )
    }
}
