/*
 * Reads a HeartRateEntity's timestamp, used as the key for finding the reading nearest a tap.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.HeartRateEntity

internal object SleepStageHeartRateTimestamp : (HeartRateEntity) -> Long {
    override fun invoke(entity: HeartRateEntity): Long = entity.timestamp
}
