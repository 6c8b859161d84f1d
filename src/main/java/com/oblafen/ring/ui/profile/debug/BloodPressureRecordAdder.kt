/*
 * Builds one blood pressure entity per call from the slot index and seed and appends it to a
 * caller-owned list. The adder is itself a function of timestamp, slot index and seed, so it can
 * be passed wherever such a function is expected.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.local.entity.BloodPressureEntity

internal class BloodPressureRecordAdder(
    private val records: MutableList<BloodPressureEntity>,
    private val generator: DebugHealthMockDataGenerator,
    private val userId: Long,
    private val deviceId: String,
    private val now: Long
) : (Long, Int, Int) -> Unit {
    override fun invoke(timestamp: Long, slotIndex: Int, seed: Int) {
        // Slots 9..17 get the highest base and widest spread, so slot 10 with seed 3 gives 120 +
        // 23 % 10 = 123.
        val systolic = when {
            slotIndex in 0..5 -> 112 + ((slotIndex + seed) % 5)
            slotIndex in 6..8 -> 116 + ((slotIndex + seed) % 7)
            slotIndex in 9..17 -> 120 + ((slotIndex * 2 + seed) % 10)
            slotIndex in 18..21 -> 118 + ((slotIndex + seed) % 8)
            else -> 114 + ((slotIndex + seed) % 6)
        }
        val diastolic = when {
            slotIndex in 0..5 -> 70 + ((slotIndex + seed) % 4)
            slotIndex in 6..8 -> 74 + ((slotIndex + seed) % 5)
            slotIndex in 9..17 -> 76 + ((slotIndex + seed) % 6)
            slotIndex in 18..21 -> 75 + ((slotIndex + seed) % 5)
            else -> 72 + ((slotIndex + seed) % 4)
        }
        // Pulse has no branch for 6..8 or 18..21, so those slots fall to the 66 base. Slot 10 with
        // seed 3 gives 70 + 33 % 13 = 77.
        val pulse = when {
            slotIndex in 0..5 -> 60 + ((slotIndex + seed) % 5)
            slotIndex in 9..17 -> 70 + ((slotIndex * 3 + seed) % 13)
            else -> 66 + ((slotIndex + seed) % 8)
        }
        records += generator.bloodPressure(
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            systolic = systolic,
            diastolic = diastolic,
            heartRate = pulse,
            now = now
        )
    }
}
