/*
 * Gives filterRealtimeHistoryDuplicates the owning user id of each temperature record.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.TemperatureEntity

internal object TemperatureUserIdSelector : (TemperatureEntity) -> Long {
    override fun invoke(record: TemperatureEntity): Long = record.userId
}
