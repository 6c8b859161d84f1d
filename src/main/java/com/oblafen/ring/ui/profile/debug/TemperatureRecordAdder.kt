/*
 * Appends one generated temperature entity per call to a caller-owned list. The reading depends
 * only on the slot index.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.local.entity.TemperatureEntity

internal class TemperatureRecordAdder(
    private val records: MutableList<TemperatureEntity>,
    private val generator: DebugHealthMockDataGenerator,
    private val userId: Long,
    private val deviceId: String,
    private val now: Long
) : (Long, Int, Int) -> Unit {
    override fun invoke(timestamp: Long, slotIndex: Int, seed: Int) {
        // The value steps by 0.08 per slot over a cycle of six, from 36.2 at slot 0 up to about
        // 36.6 at slot 5.
        val value = 36.2f + ((slotIndex % 6) * 0.08f)
        records += generator.temperature(
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            value = value,
            now = now
        )
    }
}
