/*
 * Appends one generated blood oxygen entity per call to a caller-owned list, working as a function
 * of timestamp, slot index and seed.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.local.entity.BloodOxygenEntity

internal class BloodOxygenRecordAdder(
    private val records: MutableList<BloodOxygenEntity>,
    private val generator: DebugHealthMockDataGenerator,
    private val userId: Long,
    private val deviceId: String,
    private val now: Long
) : (Long, Int, Int) -> Unit {
    override fun invoke(timestamp: Long, slotIndex: Int, seed: Int) {
        // For non-negative slots the value cycles 97, 98, 99, so slot 4 gives 97 + 1 = 98.
        val value = 97 + (slotIndex % 3)
        records += generator.bloodOxygen(
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            spo2 = value,
            now = now
        )
    }
}
