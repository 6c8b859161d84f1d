/*
 * Appends one generated HRV entity per call to a caller-owned list. Its value comes from the slot
 * index's band and is offset by the seed.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.local.entity.HrvEntity

internal class HrvRecordAdder(
    private val records: MutableList<HrvEntity>,
    private val generator: DebugHealthMockDataGenerator,
    private val userId: Long,
    private val deviceId: String,
    private val now: Long
) : (Long, Int, Int) -> Unit {
    override fun invoke(timestamp: Long, slotIndex: Int, seed: Int) {
        // The bands run opposite to heart rate: slots 0..5 have the highest base and slots 9..17
        // the lowest. Slot 10 with seed 3 gives 44 + 23 % 9 = 49.
        val hrv = when {
            slotIndex in 0..5 -> 66 + ((slotIndex + seed) % 8)
            slotIndex in 6..8 -> 58 + ((slotIndex + seed) % 7)
            slotIndex in 9..17 -> 44 + ((slotIndex * 2 + seed) % 9)
            slotIndex in 18..21 -> 52 + ((slotIndex + seed) % 8)
            else -> 60 + ((slotIndex + seed) % 7)
        }
        records += generator.hrv(
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            value = hrv,
            now = now
        )
    }
}
