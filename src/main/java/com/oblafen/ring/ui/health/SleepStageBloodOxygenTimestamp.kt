/*
 * Reads a BloodOxygenEntity's timestamp, used as the key for finding the reading nearest a tap.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.BloodOxygenEntity

internal object SleepStageBloodOxygenTimestamp : (BloodOxygenEntity) -> Long {
    override fun invoke(entity: BloodOxygenEntity): Long = entity.timestamp
}
