/*
 * Appends one generated heart rate entity per call to a caller-owned list. The bpm value comes
 * from the slot index's band and is shifted by the seed.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.local.entity.HeartRateEntity

internal class HeartRateRecordAdder(
    private val records: MutableList<HeartRateEntity>,
    private val generator: DebugHealthMockDataGenerator,
    private val userId: Long,
    private val deviceId: String,
    private val now: Long
) : (Long, Int, Int) -> Unit {
    override fun invoke(timestamp: Long, slotIndex: Int, seed: Int) {
        // Band bases rise from 60 for slots 0..5 to 76 for slots 18..21. Slot 10 with seed 3 gives
        // 70 + 33 % 13 = 77.
        val heartRate = when {
            slotIndex in 0..5 -> 60 + ((slotIndex + seed) % 5)
            slotIndex in 6..8 -> 64 + ((slotIndex + seed) % 8)
            slotIndex in 9..17 -> 70 + ((slotIndex * 3 + seed) % 13)
            slotIndex in 18..21 -> 76 + ((slotIndex + seed) % 10)
            else -> 66 + ((slotIndex + seed) % 6)
        }
        records += generator.heartRate(
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            bpm = heartRate,
            now = now
        )
    }
}
