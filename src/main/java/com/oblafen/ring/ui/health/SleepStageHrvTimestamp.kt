/*
 * Reads an HrvEntity's timestamp, used as the key for finding the reading nearest a tap.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.HrvEntity

internal object SleepStageHrvTimestamp : (HrvEntity) -> Long {
    override fun invoke(entity: HrvEntity): Long = entity.timestamp
}
