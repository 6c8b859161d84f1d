/*
 * Appends one generated pressure entity per call to a caller-owned list. The float value comes
 * from the slot index's band plus a seed-shifted offset.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.local.entity.PressureEntity

internal class PressureRecordAdder(
    private val records: MutableList<PressureEntity>,
    private val generator: DebugHealthMockDataGenerator,
    private val userId: Long,
    private val deviceId: String,
    private val now: Long
) : (Long, Int, Int) -> Unit {
    override fun invoke(timestamp: Long, slotIndex: Int, seed: Int) {
        // The offsets are converted to Float after the modulo, so the values stay whole numbers.
        // Slot 12 with seed 1 gives 48 + 25 % 14 = 59.0.
        val pressure = when {
            slotIndex in 0..5 -> 28f + ((slotIndex + seed) % 5).toFloat()
            slotIndex in 6..8 -> 36f + ((slotIndex + seed) % 8).toFloat()
            slotIndex in 9..17 -> 48f + ((slotIndex * 2 + seed) % 14).toFloat()
            slotIndex in 18..21 -> 42f + ((slotIndex + seed) % 10).toFloat()
            else -> 34f + ((slotIndex + seed) % 6).toFloat()
        }
        records += generator.pressure(
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            value = pressure,
            now = now
        )
    }
}
